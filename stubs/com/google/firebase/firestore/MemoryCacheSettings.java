/* Stand-in for firebase-firestore's memory cache settings: accepted, nothing more. */
package com.google.firebase.firestore;

public class MemoryCacheSettings {
  public static Builder newBuilder() { return new Builder(); }

  public static class Builder {
    public MemoryCacheSettings build() { return new MemoryCacheSettings(); }
  }
}
