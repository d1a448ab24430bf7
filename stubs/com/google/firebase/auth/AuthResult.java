/* Stand-in for firebase-auth's sign-in result. */
package com.google.firebase.auth;

public interface AuthResult { FirebaseUser getUser(); }
