package com.raldelor.safety;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP+JSON client of the app's backend (relay and passkey sign-in). Calls block, so they run off
 * the main thread; relay calls carry the signed-in user's Firebase ID token.
 */
public final class RelayClient {
    private RelayClient() {}

    /** The backend's base address comes from the az.backend setting; with none set, every call fails. */
    static JSONObject send(String path, JSONObject body, String idToken) throws Exception {
        String base = System.getProperty("az.backend", "");
        if (base.isEmpty()) throw new IOException("Backend address not configured");
        return post(base + path, body, idToken);
    }
    /** One JSON POST, also the passkey probe's; the token, when given, goes as a Bearer authorization. */
    static JSONObject post(String url, JSONObject body, String idToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("content-type", "application/json");
        if (idToken != null) c.setRequestProperty("authorization", "Bearer " + idToken);
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // Reading stops at end of stream or once at least 64 KiB is buffered. One extra chunk can
        // push it past: 65535 + 4096 = 69631 bytes. A null stream leaves the body empty, which
        // makes a success response fail to parse. Error bodies go into the exception text.
        try {
            int code = c.getResponseCode(); InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
            while (is != null && (n = is.read(b)) > 0 && bo.size() < 65536) bo.write(b, 0, n);
            if (code >= 400) throw new IOException("HTTP " + code + " " + bo.toString("UTF-8"));
            return new JSONObject(bo.toString("UTF-8"));
        } finally { c.disconnect(); }
    }

    /** Relay calls are refused locally when signed out. */
    static JSONObject relay(String path, JSONObject body) throws Exception {
        FirebaseUser user = Cloud.auth().getCurrentUser();
        if (user == null) throw new IOException("Signed out");
        return send(path, body, Tasks.await(user.getIdToken(false), 15, TimeUnit.SECONDS).getToken());
    }

    public static boolean register(Context context, String device, String token) throws Exception {
        return relay("/relay/register", new JSONObject().put("device", device).put("token", token)).optBoolean("registered", false);
    }

    public static boolean unregister(Context context, String device) throws Exception {
        return relay("/relay/unregister", new JSONObject().put("device", device)).optBoolean("removed", false);
    }

    /** Asks the relay to push the link's parent about one report; the answer holds accepted and delivered. */
    public static JSONObject event(Context context, String pair, String report) throws Exception {
        return relay("/relay/event", new JSONObject().put("pairId", pair).put("reportId", report));
    }

    /** The relay's ICE servers for one screen session, or null when unavailable. */
    public static JSONArray screenIce(Context context, String pair, String request) {
        try { return relay("/relay/screen-ice", new JSONObject().put("pairId", pair).put("requestId", request)).optJSONArray("iceServers"); }
        catch (Exception e) { return null; }
    }
}
