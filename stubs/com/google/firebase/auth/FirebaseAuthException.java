/* Stand-in for firebase-auth's error type. */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
  /**
   * The code is prefixed to the message and there is no getErrorCode, unlike firebase-auth.
   */
  public FirebaseAuthException(String errorCode, String message) { super(errorCode + ": " + message); }
}
