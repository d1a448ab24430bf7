/* Stand-in for firebase-firestore's field sentinels: the server timestamp becomes the write time. */
package com.google.firebase.firestore;

public class FieldValue {
  static final FieldValue SERVER_TIMESTAMP = new FieldValue();

  public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
