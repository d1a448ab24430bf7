/* Stand-in for firebase-auth's user: a client-side copy of the account, refreshed by reload(). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
  private final FirebaseAuth auth; private final String uid; private String email, token; private boolean verified;

  FirebaseUser(FirebaseAuth auth, String uid) { this.auth = auth; this.uid = uid; copy(); }

  private boolean copy() {
    synchronized (auth) {
      Object[] account = auth.accounts.get(uid);
      if (account == null) return false;
      email = (String) account[0]; verified = Boolean.TRUE.equals(account[2]);
      return true;
    }
  }

  public String getUid() { return uid; }

  public String getEmail() { return email; }

  public boolean isAnonymous() { return false; }

  public boolean isEmailVerified() { return verified; }

  public Task<Void> sendEmailVerification() { return auth.sendVerification(uid); }

  public Task<Void> reload() { return copy() ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "Account deleted")); }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    synchronized (auth) {
      if (!auth.accounts.containsKey(uid)) return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "Account deleted"));
      // Tokens here are random strings that never expire, while firebase-auth's are JWTs that last
      // an hour.
      if (forceRefresh || token == null) { token = FirebaseAuth.random(); auth.idTokens.put(token, uid); }
      return Tasks.forResult(new GetTokenResult(token));
    }
  }

  public Task<Void> reauthenticate(AuthCredential credential) {
    synchronized (auth) {
      Object[] account = auth.accounts.get(uid);
      return account != null && credential.email.equalsIgnoreCase(String.valueOf(account[0])) && credential.password.equals(account[1])
          ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "Reauthentication refused"));
    }
  }

  /**
   * Always succeeds here, while firebase-auth can refuse deletion until the user has signed in
   * recently.
   */
  public Task<Void> delete() {
    synchronized (auth) {
      auth.accounts.remove(uid);
      if (auth.getCurrentUser() != null && uid.equals(auth.getCurrentUser().getUid())) auth.signOut();
      return Tasks.forResult(null);
    }
  }
}
