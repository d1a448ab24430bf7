/* Stand-in for firebase-firestore's error type. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
  public enum Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, ABORTED, UNAVAILABLE }

  /**
   * The code is prefixed to the message and there is no getCode, unlike firebase-firestore.
   */
  public FirebaseFirestoreException(String message, Code code) { super(code + ": " + message); }
}
