/*
 * Builds a screen with two buttons that run a passkey create and a passkey sign-in round trip
 * against a separate test server. Each button logs a line, then queues work on the single-thread
 * executor: it fetches a challenge via post, turns it into WebAuthn options with options, and
 * hands them to PasskeyClient. PasskeyClient's ok callback posts the authenticator response to the
 * register or login endpoint. Every outcome, success or exception, ends up in the log view through
 * say.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test-only passkey capability probe, separate from the real app and its server. */
public class PkTestActivity extends Activity {
    static final String BASE = "https://webauthn-probe.example";
    static final String RP_ID = "webauthn-probe.example";
    /**
     * One background thread, so challenge fetches and server posts from both buttons run one at a
     * time, in the order they were queued.
     */
    private final Executor bg = Executors.newSingleThreadExecutor();
    private TextView log;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setTitle("AZ Safety passkey TEST");
        ScrollView sv = new ScrollView(this); LinearLayout col = new LinearLayout(this);
        // Converts 16dp to pixels, e.g. a density of 2.0 gives 32px padding on each side.
        col.setOrientation(LinearLayout.VERTICAL); int p = (int) (16 * getResources().getDisplayMetrics().density); col.setPadding(p, p, p, p);
        sv.setBackgroundColor(MainActivity.BG); sv.addView(col); col.addView(text("AZ Safety passkey TEST", 22));
        col.addView(text("Test only. Separate from the real AZ Safety app: it uses a test server and makes no real account. It only checks that your phone can create and use a passkey with its fingerprint or screen lock. The server keeps a random test id, the passkey id and public key, and a counter, and wipes them 7 days after the first test (a later test does not extend that). Android may also save the passkey in your Google Password Manager (it can sync to your Google account); you can delete it from the phone's password manager settings.", 14));
        Button c = new Button(this); c.setText("1. Create test passkey"); c.setOnClickListener(x -> create()); col.addView(c);
        Button s = new Button(this); s.setText("2. Sign in with passkey"); s.setOnClickListener(x -> signIn()); col.addView(s);
        log = text("Log:", 14); col.addView(log); setContentView(sv);
    }
    private TextView text(String s,int sp){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(MainActivity.INK); v.setPadding(0,12,0,12); return v; }
    /**
     * Goes through runOnUiThread because nearly every caller runs on the bg thread or in a
     * PasskeyClient callback.
     */
    private void say(String s){ runOnUiThread(() -> log.append("\n"+s)); }

    /**
     * For sign-in the JSON keeps rpId, a 60000 ms timeout and required user verification, plus an
     * empty allowCredentials list, which in WebAuthn lets the authenticator offer any discoverable
     * credential for the rpId.
     */
    private static String options(String challenge, boolean create, String uid) throws Exception {
        JSONObject o = new JSONObject().put("challenge", challenge).put("rpId", RP_ID).put("timeout", 60000).put("userVerification", "required");
        // Create requests name the relying party in an rp object rather than rpId, give ES256 (-7)
        // and RS256 (-257) as acceptable algorithms, and require a resident key so the sign-in's
        // empty allowCredentials can find it.
        if (create) { o.remove("rpId");
            o.put("rp", new JSONObject().put("id", RP_ID).put("name", "AZ Safety passkey test"));
            o.put("user", new JSONObject().put("id", uid).put("name", "test").put("displayName", "AZ Safety passkey test"));
            o.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type","public-key").put("alg",-7)).put(new JSONObject().put("type","public-key").put("alg",-257)));
            o.put("authenticatorSelection", new JSONObject().put("residentKey","required").put("userVerification","required"));
            o.put("attestation","none");
        } else o.put("allowCredentials", new JSONArray());
        return o.toString();
    }
    private static JSONObject post(String path, JSONObject body) throws Exception { return RelayClient.post(BASE+path, body, null); }
    /**
     * The 16 random bytes become the WebAuthn user id; URL-safe base64 without padding turns 16
     * bytes into 22 characters.
     */
    private void create(){ say("Creating... your phone will ask for fingerprint or screen lock."); bg.execute(()->{ try{ byte[] rnd=new byte[16]; new SecureRandom().nextBytes(rnd);
        JSONObject ch=post("/pk/challenge", new JSONObject().put("purpose","register-new"));
        PasskeyClient.create(this, options(ch.getString("challenge"), true, Base64.encodeToString(rnd, Base64.NO_WRAP|Base64.NO_PADDING|Base64.URL_SAFE)), bg, new PasskeyClient.Result(){
          // The reply must carry uid; getString throws if it is absent, and that lands in the same
          // "failed at server" log line as a network error.
          @Override public void ok(String r){ try{ JSONObject reply=post("/pk/register", new JSONObject().put("response", new JSONObject(r)).put("label","test passkey")); say("CREATE OK. server accepted it. test id "+reply.getString("uid")); }catch(Exception e){ say("CREATE FAILED at server: "+e.getMessage()); } }
          @Override public void failed(String id, String msg){ say("CREATE FAILED on phone: "+id+" "+msg); } });
    }catch(Exception e){ say("CREATE FAILED: "+e.getMessage()); } }); }
    /**
     * Sign-in sends no user id and relies on the discoverable passkey to identify the test
     * account.
     */
    private void signIn(){ say("Signing in... your phone will ask for fingerprint or screen lock."); bg.execute(()->{ try{
        JSONObject ch=post("/pk/challenge", new JSONObject().put("purpose","login"));
        PasskeyClient.get(this, options(ch.getString("challenge"), false, null), bg, new PasskeyClient.Result(){
          @Override public void ok(String r){ try{ JSONObject reply=post("/pk/login", new JSONObject().put("response", new JSONObject(r))); say("SIGN-IN OK. test id "+reply.getString("uid")); }catch(Exception e){ say("SIGN-IN FAILED at server: "+e.getMessage()); } }
          @Override public void failed(String id, String msg){ say("SIGN-IN FAILED on phone: "+id+" "+msg); } });
    }catch(Exception e){ say("SIGN-IN FAILED: "+e.getMessage()); } }); }
}
