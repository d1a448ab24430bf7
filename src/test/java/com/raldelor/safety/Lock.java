/*
 * Replaces BiometricPrompt under Robolectric. authenticate only stores the callback and executor,
 * and the test later answers with succeed or cancel.
 */
package com.raldelor.safety;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's biometric prompt, as the host plays it: the test answers it with success or cancel. */
@Implements(BiometricPrompt.class)
public class Lock {
    static BiometricPrompt.AuthenticationCallback waiting;
    static Executor executor;

    @Implementation protected void authenticate(CancellationSignal cancel, Executor e, BiometricPrompt.AuthenticationCallback callback) { waiting = callback; executor = e; }

    /**
     * waiting is cleared before the callback is dispatched, so each stored prompt is answered
     * once; every succeed or cancel needs an authenticate call before it. Host.idle then lets
     * posted work settle.
     */
    static void succeed() { BiometricPrompt.AuthenticationCallback c = waiting; waiting = null; executor.execute(() -> c.onAuthenticationSucceeded(null)); Host.idle(); }

    static void cancel() { BiometricPrompt.AuthenticationCallback c = waiting; waiting = null; executor.execute(() -> c.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")); Host.idle(); }
}
