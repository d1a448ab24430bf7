/*
 * Replaces CredentialManager (API 34 and up) with an in-memory passkey authenticator.
 * createCredential reads the WebAuthn creation JSON from the request bundle, makes a P-256 key and
 * a random 16-byte id, stores them in the static passkeys map, and returns registration JSON.
 * getCredential picks a stored passkey for the requested rpId, signs authenticatorData followed by
 * the SHA-256 of clientDataJSON, and returns an assertion. Both run on the caller's executor and
 * report every exception through the callback. The state is static, so tests must reset it.
 */
package com.raldelor.safety;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's passkey provider, as the host plays it: passkeys made and used for the request's RP. */
@Implements(value = CredentialManager.class, minSdk = 34)
public class Phone {
    /** Passkeys on this phone: credential id -> {rpId, key pair, user handle}. */
    static final Map<String, Object[]> passkeys = new LinkedHashMap<>();
    /**
     * When set, create fails with TYPE_USER_CANCELED and get fails with TYPE_NO_CREDENTIAL.
     */
    static boolean userCancels;

    /**
     * URL-safe Base64 with no padding is the encoding WebAuthn JSON uses for binary fields.
     */
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static byte[] authData(String rpId, int flags) throws Exception {
        // 37 bytes: the 32-byte SHA-256 of rpId, one flags byte, then a 4-byte big-endian
        // signature count of 1. In WebAuthn flag bits, 0x45 is user present, user verified and
        // attested data, and 0x05 is user present and verified.
        return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8))).put((byte) flags).putInt(1).array();
    }

    static byte[] clientData(String type, String challenge) { return new JSONObject(Map.of("type", type, "challenge", challenge, "origin", "android:apk-key-hash:test")).toString().getBytes(StandardCharsets.UTF_8); }

    @Implementation protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> {
            try {
                if (userCancels) { callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "User cancelled")); return; }
                JSONObject o = new JSONObject(request.getCredentialData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
                String rpId = o.getJSONObject("rp").getString("id");
                // A 256-bit EC key is P-256, which matches publicKeyAlgorithm -7, the COSE code
                // for ES256.
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC"); g.initialize(256); KeyPair key = g.generateKeyPair();
                byte[] raw = new byte[16]; new java.security.SecureRandom().nextBytes(raw); String id = b64(raw);
                // The entry keeps the rpId for lookup, the key pair for signing, and the user id
                // that is returned later as userHandle.
                passkeys.put(id, new Object[]{rpId, key, o.getJSONObject("user").getString("id")});
                JSONObject inner = new JSONObject().put("clientDataJSON", b64(clientData("webauthn.create", o.getString("challenge"))))
                        .put("authenticatorData", b64(authData(rpId, 0x45))).put("publicKey", b64(key.getPublic().getEncoded())).put("publicKeyAlgorithm", -7).put("attestationObject", "");
                Bundle data = new Bundle(); data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON",
                        new JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", inner).toString());
                callback.onResult(new CreateCredentialResponse(data));
            } catch (Exception e) { callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.toString())); }
        });
    }

    @Implementation protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            try {
                // Only the first credential option in the request is read.
                JSONObject o = new JSONObject(request.getCredentialOptions().get(0).getCredentialRetrievalData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
                String rpId = o.getString("rpId");
                Map.Entry<String, Object[]> pick = null;
                // The loop keeps the last match, so when several passkeys share an rpId, the most
                // recently created one in the insertion-ordered map signs.
                for (Map.Entry<String, Object[]> e : passkeys.entrySet()) if (rpId.equals(e.getValue()[0])) pick = e;
                if (userCancels || pick == null) { callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey")); return; }
                byte[] auth = authData(rpId, 0x05), client = clientData("webauthn.get", o.getString("challenge"));
                Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(((KeyPair) pick.getValue()[1]).getPrivate());
                // The signature covers authenticatorData followed by the SHA-256 of
                // clientDataJSON, the input WebAuthn defines for assertions.
                s.update(auth); s.update(MessageDigest.getInstance("SHA-256").digest(client));
                JSONObject inner = new JSONObject().put("clientDataJSON", b64(client)).put("authenticatorData", b64(auth)).put("signature", b64(s.sign())).put("userHandle", pick.getValue()[2]);
                Bundle data = new Bundle(); data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
                        new JSONObject().put("id", pick.getKey()).put("rawId", pick.getKey()).put("type", "public-key").put("response", inner).toString());
                callback.onResult(new GetCredentialResponse(new Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data)));
            } catch (Exception e) { callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())); }
        });
    }
}
