package com.raldelor.safety;

import com.google.firebase.auth.FirebaseUser;

/**
 * Whether the signed-in account counts as verified: a verified email, or a passkey account (no email,
 * not anonymous), whose session only a passkey sign-in starts, so it lasts as long as that session.
 */
public final class PasskeyGate {
    private PasskeyGate() {}

    public static boolean verified() {
        FirebaseUser user = Cloud.auth().getCurrentUser();
        return user != null && (user.isEmailVerified() || user.getEmail() == null && !user.isAnonymous());
    }
}
