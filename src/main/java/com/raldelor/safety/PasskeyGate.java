package com.raldelor.safety;

import com.google.firebase.auth.FirebaseUser;

/** Whether the signed-in account counts as verified: a verified email, or its passkey used on this phone. */
public final class PasskeyGate {
    private static String passkeyUid = "";
    private PasskeyGate() {}

    /** Recorded by PasskeyActivity once a passkey sign-in has completed for this uid. */
    static synchronized void passkeySignedIn(String uid) { passkeyUid = uid; }

    public static synchronized boolean verified() {
        FirebaseUser user = Cloud.auth().getCurrentUser();
        return user != null && (user.isEmailVerified() || user.getUid().equals(passkeyUid));
    }
}
