/* Stand-in for firebase-firestore's snapshot metadata: whether a snapshot is the local cache's copy or the store's own. */
package com.google.firebase.firestore;

public class SnapshotMetadata {
  private final boolean fromCache;
  SnapshotMetadata(boolean fromCache) { this.fromCache = fromCache; }
  public boolean isFromCache() { return fromCache; }
}
