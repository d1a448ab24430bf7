/*
 * Stand-in for com.google.firebase:firebase-auth, a sign-in service that is not served here.
 * Plain in-memory accounts: email and password, verification and reset emails recorded in an
 * outbox that a run can follow, ID tokens the backend stand-in checks, and custom tokens it mints.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private static final SecureRandom RANDOM = new SecureRandom();
  /** Accounts by uid: {email, password, verified}. */
  final Map<String, Object[]> accounts = new HashMap<>();
  final Map<String, String> idTokens = new HashMap<>(), customTokens = new HashMap<>(), links = new HashMap<>();
  /** Sent emails: {to, kind, link}. */
  public final List<String[]> outbox = new ArrayList<>();
  private FirebaseUser current;

  public static FirebaseAuth getInstance() { return INSTANCE; }

  static String random() { byte[] b = new byte[24]; RANDOM.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  public synchronized FirebaseUser getCurrentUser() { return current; }

  synchronized String uidOf(String email) {
    for (Map.Entry<String, Object[]> e : accounts.entrySet()) if (email.equalsIgnoreCase(String.valueOf(e.getValue()[0]))) return e.getKey();
    return null;
  }

  /** As the real client, an empty address or password is refused at once by a thrown error, not a failed task. */
  static void given(String... values) { for (String v : values) if (v == null || v.isEmpty()) throw new IllegalArgumentException("Empty string given"); }

  public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
    given(email, password);
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "Badly formatted email"));
    if (password == null || password.length() < 6) return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "Weak password"));
    if (uidOf(email) != null) return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "Email in use"));
    String uid = random().substring(0, 28);
    accounts.put(uid, new Object[]{email, password, false});
    return signedIn(uid);
  }

  public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
    given(email, password);
    String uid = email == null ? null : uidOf(email);
    if (uid == null || !String.valueOf(accounts.get(uid)[1]).equals(password)) return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "Sign-in refused"));
    return signedIn(uid);
  }

  /** Signs in the account a custom token was minted for; each token works once. */
  public synchronized Task<AuthResult> signInWithCustomToken(String token) {
    String uid = token == null ? null : customTokens.remove(token);
    if (uid == null) return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "Invalid custom token"));
    accounts.putIfAbsent(uid, new Object[]{null, null, false});
    return signedIn(uid);
  }

  private Task<AuthResult> signedIn(String uid) {
    FirebaseUser user = new FirebaseUser(this, uid);
    current = user;
    return Tasks.forResult(() -> user);
  }

  public synchronized void signOut() { current = null; }

  /** Removes every account, token and email, as a fresh service would be. */
  public synchronized void clearForTests() { accounts.clear(); idTokens.clear(); customTokens.clear(); links.clear(); outbox.clear(); current = null; }

  public synchronized Task<Void> sendPasswordResetEmail(String email) {
    given(email);
    if (email != null && uidOf(email) != null) outbox.add(new String[]{email, "reset", "https://auth.invalid/reset?oob=" + random()});
    return Tasks.forResult(null);
  }

  synchronized Task<Void> sendVerification(String uid) {
    Object[] account = accounts.get(uid);
    if (account == null || account[0] == null) return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "No email address"));
    String oob = random(); links.put(oob, uid);
    outbox.add(new String[]{(String) account[0], "verify", "https://auth.invalid/verify?oob=" + oob});
    return Tasks.forResult(null);
  }

  /** The person opens an emailed verification link: its account's address becomes verified. */
  public synchronized boolean followLink(String link) {
    String uid = links.remove(link.substring(link.indexOf("oob=") + 4));
    if (uid == null || !accounts.containsKey(uid)) return false;
    accounts.get(uid)[2] = true;
    return true;
  }

  /** Backend side: mints a one-use sign-in token for the account. */
  public synchronized String createCustomToken(String uid) { String token = random(); customTokens.put(token, uid); return token; }

  /** Backend side: the account a current ID token belongs to, or null. */
  public synchronized String verifyIdToken(String token) {
    String uid = token == null ? null : idTokens.get(token);
    return uid != null && accounts.containsKey(uid) ? uid : null;
  }
}
