/* Stand-in for firebase-auth's email credential factory. */
package com.google.firebase.auth;

public class EmailAuthProvider {
  public static AuthCredential getCredential(String email, String password) { return new AuthCredential(email, password); }
}
