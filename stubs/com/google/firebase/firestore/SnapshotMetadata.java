/* Stand-in for firebase-firestore's snapshot metadata: every snapshot comes from the store itself. */
package com.google.firebase.firestore;

public class SnapshotMetadata {
  public boolean isFromCache() { return false; }
}
