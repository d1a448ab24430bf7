/*
 * Stand-in for com.google.firebase:firebase-messaging, whose token and delivery live in Google Play
 * services and FCM, which can't be had here. One token per install, the auto-init flag, and an
 * outbox where pushes sent to a token wait for the host to deliver them to the app's service.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private static final Map<String, List<Map<String, String>>> OUTBOX = new HashMap<>();
  private String token; private boolean autoInit = true;

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public synchronized Task<String> getToken() {
    if (token == null) { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); token = s.toString(); }
    autoInit = true;
    return Tasks.forResult(token);
  }

  public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

  /** Sender side: queues a data message for the device holding the token. */
  public static synchronized void send(String token, Map<String, String> data) { OUTBOX.computeIfAbsent(token, k -> new ArrayList<>()).add(new HashMap<>(data)); }

  /** Host side: the messages waiting for the token, removed from the outbox. */
  public static synchronized List<Map<String, String>> take(String token) { List<Map<String, String>> out = OUTBOX.remove(token); return out == null ? new ArrayList<>() : out; }
}
