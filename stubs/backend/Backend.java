/*
 * Stand-in for the app's own backend (relay and passkey sign-in), which can't be had here, and for
 * the passkey probe's test server. A small local HTTP server on this machine: passkey challenges,
 * registration and login checked against the issued challenge and the registered public key; relay
 * device registrations per account (ID tokens checked with the Auth stand-in); events read from the
 * Firestore stand-in and pushed through the Messaging stand-in's outbox; short-lived TURN
 * credentials for a screen session. start() points the az.backend setting at it. The probe server
 * answers over TLS for webauthn-probe.example, reached through a local CONNECT proxy that the
 * https.proxyHost setting points at.
 */
package backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
  public static final String RP_ID = "localhost", PROBE_HOST = "webauthn-probe.example";
  private static String base;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] TURN_SECRET = new byte[32];
  /** Issued challenges: challenge -> purpose. */
  static final Map<String, String> challenges = new HashMap<>();
  /** Registered passkeys: credential id -> {uid, public key, whether made for the probe}. */
  static final Map<String, Object[]> credentials = new HashMap<>();
  /** Relay registrations: uid -> (device id -> messaging token). */
  static final Map<String, Map<String, String>> devices = new HashMap<>();

  private Backend() {}

  /** Starts once per process and returns the base address it set in az.backend. */
  public static synchronized String start() throws Exception {
    if (base != null) return base;
    RANDOM.nextBytes(TURN_SECRET);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", Backend::handle); http.start();
    base = "http://127.0.0.1:" + http.getAddress().getPort();
    System.setProperty("az.backend", base);
    startProbe();
    return base;
  }

  /** The probe's TLS server with a fresh self-signed key, and the proxy that routes its name here. */
  static void startProbe() throws Exception {
    File store = File.createTempFile("probe", ".p12"); store.delete(); store.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "probe", "-keyalg", "EC",
        "-groupname", "secp256r1", "-dname", "CN=" + PROBE_HOST, "-ext", "SAN=dns:" + PROBE_HOST, "-validity", "2",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509"); km.init(keys, "changeit".toCharArray());
    TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX"); tm.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls)); https.createContext("/", Backend::handle); https.start();
    // This process plays the phone, which would trust the real probe's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    ServerSocket proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    int target = https.getAddress().getPort();
    Thread accept = new Thread(() -> { while (true) try { Socket s = proxy.accept(); new Thread(() -> tunnel(s, target)).start(); } catch (Exception e) { return; } }, "probe-proxy");
    accept.setDaemon(true); accept.start();
    System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
  }

  /** CONNECT for the probe's name reaches the local TLS server; any other destination is refused. */
  static void tunnel(Socket client, int target) {
    try (Socket c = client) {
      InputStream in = c.getInputStream(); StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n") && head.length() < 8192) { int b = in.read(); if (b < 0) return; head.append((char) b); }
      OutputStream out = c.getOutputStream();
      if (!head.toString().startsWith("CONNECT " + PROBE_HOST + ":443 ")) { out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); return; }
      try (Socket server = new Socket("127.0.0.1", target)) {
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush();
        Thread up = new Thread(() -> { try { in.transferTo(server.getOutputStream()); server.shutdownOutput(); } catch (Exception ignored) { } });
        up.start(); server.getInputStream().transferTo(out); up.join();
      }
    } catch (Exception ignored) { }
  }

  static void handle(HttpExchange x) {
    int code = 200; JSONObject answer;
    try {
      JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String path = x.getRequestURI().getPath();
      if (path.startsWith("/relay/")) {
        String auth = x.getRequestHeaders().getFirst("authorization");
        String uid = auth == null || !auth.startsWith("Bearer ") ? null : FirebaseAuth.getInstance().verifyIdToken(auth.substring(7));
        if (uid == null) throw new Refused(401, "Invalid ID token");
        answer = relay(path, uid, body);
      } else answer = passkey(path, body);
    } catch (Refused r) { code = r.code; answer = new JSONObject(Map.of("error", r.getMessage())); }
    catch (Exception e) { code = 400; answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage()))); }
    try (OutputStream out = x.getResponseBody()) {
      byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("content-type", "application/json"); x.sendResponseHeaders(code, bytes.length); out.write(bytes);
    } catch (Exception ignored) { }
  }

  static final class Refused extends Exception { final int code; Refused(int code, String message) { super(message); this.code = code; } }

  static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  static byte[] unb64(String s) { return Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').replace("=", "")); }

  /** /passkey/* for the app (answers carry a custom token) and /pk/* for the probe (a test id only). */
  static synchronized JSONObject passkey(String path, JSONObject body) throws Exception {
    boolean probe = path.startsWith("/pk/");
    String step = path.substring(path.lastIndexOf('/') + 1);
    if (step.equals("challenge")) {
      String challenge = b64(random(32)); challenges.put(challenge, (probe ? "pk-" : "") + body.getString("purpose"));
      return new JSONObject().put("challenge", challenge).put("rpId", probe ? PROBE_HOST : RP_ID);
    }
    JSONObject response = body.getJSONObject("response"), inner = response.getJSONObject("response");
    byte[] clientData = unb64(inner.getString("clientDataJSON"));
    JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
    String purpose = challenges.remove(client.optString("challenge"));
    String id = response.getString("id");
    byte[] authData = unb64(inner.getString("authenticatorData"));
    byte[] rpHash = MessageDigest.getInstance("SHA-256").digest((probe ? PROBE_HOST : RP_ID).getBytes(StandardCharsets.UTF_8));
    boolean ownRp = authData.length >= 37 && Arrays.equals(Arrays.copyOf(authData, 32), rpHash);
    if (step.equals("register")) {
      if (!(probe ? "pk-register-new" : "register").equals(purpose) || !ownRp || !"webauthn.create".equals(client.optString("type")) || credentials.containsKey(id))
        throw new Refused(403, "Registration refused");
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(inner.getString("publicKey"))));
      String uid = b64(random(21));
      credentials.put(id, new Object[]{uid, key, probe});
      return answer(probe, uid);
    }
    if (!step.equals("login")) throw new Refused(404, "No such endpoint");
    Object[] known = credentials.get(id);
    if (!(probe ? "pk-login" : "login").equals(purpose) || known == null || !known[2].equals(probe) || !ownRp || !"webauthn.get".equals(client.optString("type")))
      throw new Refused(403, "Sign-in refused");
    Signature check = Signature.getInstance("SHA256withECDSA"); check.initVerify((PublicKey) known[1]);
    check.update(authData); check.update(MessageDigest.getInstance("SHA-256").digest(clientData));
    if (!check.verify(unb64(inner.getString("signature")))) throw new Refused(403, "Signature refused");
    return answer(probe, (String) known[0]);
  }

  static JSONObject answer(boolean probe, String uid) throws Exception {
    JSONObject a = new JSONObject().put("uid", uid);
    return probe ? a : a.put("token", FirebaseAuth.getInstance().createCustomToken(uid));
  }

  static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

  static DocumentSnapshot read(DocumentReference ref) { return ref.get().getResult(); }

  static boolean active(DocumentSnapshot link) {
    return link.exists() && Boolean.TRUE.equals(link.getBoolean("active")) && Boolean.TRUE.equals(link.getBoolean("parentOK")) && Boolean.TRUE.equals(link.getBoolean("childOK"));
  }

  static synchronized JSONObject relay(String path, String uid, JSONObject body) throws Exception {
    switch (path) {
      case "/relay/register":
        devices.computeIfAbsent(uid, k -> new HashMap<>()).put(body.getString("device"), body.getString("token"));
        return new JSONObject().put("registered", true);
      case "/relay/unregister":
        Map<String, String> mine = devices.get(uid);
        return new JSONObject().put("removed", mine != null && mine.remove(body.getString("device")) != null);
      case "/relay/event": {
        String pairId = body.getString("pairId"), reportId = body.getString("reportId");
        DocumentReference pair = FirebaseFirestore.getInstance().collection("pairs").document(pairId);
        DocumentSnapshot link = read(pair);
        if (!active(link) || !uid.equals(link.getString("child"))) throw new Refused(403, "No active link for this child");
        String kind = read(pair.collection("sos").document(reportId)).exists() ? "sos"
            : read(pair.collection("transitions").document(reportId)).exists() ? "geofence" : null;
        if (kind == null) throw new Refused(404, "No such report");
        StringBuilder event = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((pairId + ":" + reportId).getBytes(StandardCharsets.UTF_8))) event.append(String.format("%02x", b & 0xff));
        Map<String, String> data = Map.of("pairId", pairId, "reportId", reportId, "eventId", event.toString(), "kind", kind);
        for (String token : devices.getOrDefault(link.getString("parent"), Map.of()).values()) FirebaseMessaging.send(token, data);
        // No device receipt reaches this stand-in, so delivery is never claimed.
        return new JSONObject().put("accepted", true).put("delivered", false);
      }
      case "/relay/screen-ice": {
        DocumentSnapshot link = read(FirebaseFirestore.getInstance().collection("pairs").document(body.getString("pairId")));
        if (!active(link) || !(uid.equals(link.getString("parent")) || uid.equals(link.getString("child")))) throw new Refused(403, "Not a link member");
        String user = (System.currentTimeMillis() / 1000 + 300) + ":" + uid;
        Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(TURN_SECRET, "HmacSHA1"));
        String credential = Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("iceServers", new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("turn:127.0.0.1:3478?transport=udp")).put("username", user).put("credential", credential)));
      }
      default: throw new Refused(404, "No such endpoint");
    }
  }
}
