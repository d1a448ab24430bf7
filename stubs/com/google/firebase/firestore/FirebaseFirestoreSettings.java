/* Stand-in for firebase-firestore's settings: accepted and kept, as nothing here is cached. */
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
  public static class Builder {
    public Builder setLocalCacheSettings(MemoryCacheSettings settings) { return this; }
    public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(); }
  }
}
