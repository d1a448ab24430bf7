/*
 * Builds a sign-in screen whose buttons depend on whether a Firebase user is present, and runs one
 * passkey round trip at a time when signed out. show() rebuilds the whole screen on create, on
 * resume and after a successful token sign-in. run() does all network and platform work on one
 * background thread: it fetches a challenge, builds the request options, hands them to
 * PasskeyClient, posts the platform's response to the backend, and reports through Done on the UI
 * thread. The busy flag blocks button taps and the resume redraw while a round trip is pending.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in with the phone lock: a passkey account is created or used through PasskeyClient and the
 * backend's passkey endpoints, which answer with a custom token for the Firebase session. Email
 * login and account settings stay in AccountActivity.
 */
public class PasskeyActivity extends SafetyActivity {
    /**
     * One shared thread, also handed to PasskeyClient, so challenge fetches and backend posts run
     * one after another and never on the UI thread.
     */
    static final Executor BG = Executors.newSingleThreadExecutor();
    /**
     * root and status are replaced on every show(); busy is true from the start of passkey() until
     * the round trip or the token sign-in reports back.
     */
    LinearLayout root; TextView status; boolean busy;

    /** Result of one passkey round trip, on the UI thread: the backend's answer, or an error. */
    interface Done { void done(JSONObject answer, String error); }

    @Override public void onCreate(Bundle b) { super.onCreate(b); show(); }

    /** Redrawn before super.onResume(), so a sign-in made in AccountActivity shows and the app-lock cover stays. */
    @Override public void onResume() { if (root != null && !busy) show(); super.onResume(); }

    /**
     * Builds a fresh view tree and swaps it in, so root and status always point at the current
     * screen. Signed in, the screen offers Account settings and Back; signed out, it offers the
     * two passkey buttons, Email login and Back.
     */
    void show() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(36, 70, 36, 30); root.setBackgroundColor(MainActivity.BG);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText("AZ Safety · sign in with phone lock\nDevelopment build: physical testing pending");
        title.setTextSize(22); title.setTextColor(MainActivity.GREEN); root.addView(title);
        status = new TextView(this); status.setTextColor(MainActivity.INK); root.addView(status);
        FirebaseUser user = Cloud.auth().getCurrentUser();
        if (user != null) {
            // A user without an email is shown as a passkey account.
            status.setText("Signed in: " + (user.getEmail() == null ? "passkey account" : user.getEmail()) + "\nVerified: " + Cloud.verified());
            button("Account settings", () -> startActivity(new Intent(this, AccountActivity.class)));
        } else {
            status.setText("Your phone's fingerprint or screen lock unlocks a passkey. No password is stored by this app.");
            button("Create passkey account", () -> passkey(true));
            button("Sign in with passkey", () -> passkey(false));
            button("Email login", () -> startActivity(new Intent(this, AccountActivity.class)));
        }
        button("Back", this::finish);
    }

    /**
     * Taps are dropped while busy or finishing, so a second passkey request cannot start while one
     * is pending.
     */
    void button(String label, Runnable action) { Button b = new Button(this); b.setText(label); root.addView(b); b.setOnClickListener(v -> { if (!busy && !isFinishing()) action.run(); }); }

    /**
     * busy is set before the request so buttons and the resume redraw stay idle until an answer
     * arrives.
     */
    void passkey(boolean create) {
        busy = true; status.setText("Waiting for your phone lock. Nothing is signed in yet.");
        run(this, create, (answer, error) -> {
            // The answer can arrive after the screen was closed; nothing is touched then and busy
            // is left as it is.
            if (isFinishing() || isDestroyed()) return;
            if (answer == null) { busy = false; status.setText("Passkey sign-in not confirmed. Nobody signed in. " + error); return; }
            // The backend's token starts the Firebase session; only a successful sign-in redraws
            // the screen into its signed-in form.
            Cloud.auth().signInWithCustomToken(answer.optString("token")).addOnCompleteListener(task -> {
                busy = false;
                if (!task.isSuccessful()) { status.setText("Passkey sign-in not confirmed. Nobody signed in."); return; }
                show();
            });
        });
    }

    /** Challenge, then the platform's response JSON, then the backend's answer holding uid and token. */
    static void run(Activity a, boolean create, Done done) {
        BG.execute(() -> {
            try {
                // purpose picks a registration or login challenge. The answer must hold challenge
                // and rpId, or getString throws and the outer catch reports the failure.
                JSONObject ch = RelayClient.send("/passkey/challenge", new JSONObject().put("purpose", create ? "register" : "login"), null);
                // Shared by both requests: a 60000 ms timeout and required user verification.
                JSONObject o = new JSONObject().put("challenge", ch.getString("challenge")).put("timeout", 60000).put("userVerification", "required");
                if (create) {
                    // A new random 16-byte user handle per created account, encoded URL-safe
                    // without padding or wrapping, which gives 22 characters.
                    byte[] id = new byte[16]; new java.security.SecureRandom().nextBytes(id);
                    o.put("rp", new JSONObject().put("id", ch.getString("rpId")).put("name", "AZ Safety"));
                    o.put("user", new JSONObject().put("id", Base64.encodeToString(id, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE)).put("name", "AZ Safety account").put("displayName", "AZ Safety account"));
                    // -7 is the COSE identifier for ES256, the only algorithm offered.
                    o.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)));
                    // A required resident key makes the credential discoverable, which login
                    // depends on because it sends an empty allowCredentials list.
                    o.put("authenticatorSelection", new JSONObject().put("residentKey", "required").put("userVerification", "required")).put("attestation", "none");
                } else o.put("rpId", ch.getString("rpId")).put("allowCredentials", new JSONArray());
                // ok() posts the platform JSON to the matching backend endpoint; a backend error
                // there goes through failed() with type "server". Both paths end in done on the UI
                // thread.
                PasskeyClient.Result result = new PasskeyClient.Result() {
                    @Override public void ok(String json) {
                        try { JSONObject answer = RelayClient.send(create ? "/passkey/register" : "/passkey/login", new JSONObject().put("response", new JSONObject(json)), null); a.runOnUiThread(() -> done.done(answer, null)); }
                        catch (Exception e) { failed("server", e.getMessage()); }
                    }
                    @Override public void failed(String type, String message) { a.runOnUiThread(() -> done.done(null, type + " " + message)); }
                };
                // The same options JSON is used for create and get; only the PasskeyClient call
                // differs.
                if (create) PasskeyClient.create(a, o.toString(), BG, result); else PasskeyClient.get(a, o.toString(), BG, result);
            } catch (Exception e) { a.runOnUiThread(() -> done.done(null, String.valueOf(e.getMessage()))); }
        });
    }
}
