/*
 * Robolectric tests that drive the real screens through the Host helpers and the Phone shadow,
 * which holds a passkeys map and a userCancels flag. The tests go from Home to the passkey screen.
 * From there they either follow the email account screens, using FirebaseAuth's outbox of sent
 * emails, or create, use and refuse passkeys, checking Cloud.uid() and Cloud.verified() at each
 * step.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-in from Home's "Sign in with phone lock": email accounts and passkeys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class AccountTest {
    /**
     * Each test starts with no stored passkey, passkey prompts not cancelled, and role Parent.
     */
    @Before public void setUp() throws Exception { boot(); Phone.passkeys.clear(); Phone.userCancels = false; prefs().edit().putString("role", "Parent").commit(); }

    /**
     * Returns the activity opened by tapping Home's sign-in button.
     */
    static Activity signInScreen() { Activity home = start(MainActivity.class); tap(home, "Sign in with phone lock"); return next(home); }

    /**
     * Fills the EditTexts in view order: the first gets the email and every later one gets the
     * password.
     */
    static void type(Activity a, String email, String password) {
        java.util.List<android.view.View> all = new java.util.ArrayList<>(); views(a.getWindow().getDecorView(), all); int i = 0;
        for (android.view.View v : all) if (v instanceof android.widget.EditText) ((android.widget.EditText) v).setText(i++ == 0 ? email : password);
    }

    @Test public void emailAccountCreateVerifySignInAndLogout() throws Exception {
        Activity passkey = signInScreen(); tap(passkey, "Email login");
        Activity account = next(passkey);
        // Each of the three actions with a blank email must show the email prompt.
        for (String button : new String[]{"Create account", "Sign in", "Reset app password"}) {
            type(account, "", "correct horse battery"); tap(account, button);
            assertTrue(dialogText().contains("Enter the email address"));
        }
        type(account, "parent@example.com", ""); tap(account, "Sign in");
        assertTrue(dialogText().contains("Enter the email address and app password."));
        type(account, "parent@example.com", "short"); tap(account, "Create account");
        assertTrue(dialogText().contains("Use at least 12 characters"));
        // A valid address and a 21-character password create the account, sign in at once
        // unverified, and request a verification email.
        type(account, "parent@example.com", "correct horse battery"); tap(account, "Create account");
        assertTrue(screen(account).contains("Signed in: parent@example.com\nVerified email: false"));
        assertTrue(dialogText().contains("Verification email requested"));
        tap(account, "Request verification email");
        // A second request right after creation is refused with the wait message, and only one
        // email is in the outbox.
        assertTrue(dialogText().contains("Wait a minute before requesting another verification email."));
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertEquals(1, auth.outbox.size());
        // Entry 2 of an outbox record is followed as the verification link; entry 1 holds the
        // kind, checked as "reset" below.
        assertTrue(auth.followLink(auth.outbox.get(0)[2]));
        tap(account, "Refresh verification");
        assertTrue(screen(account).contains("Verified email: true"));
        assertTrue(Cloud.verified());
        tap(account, "Logout on this phone");
        assertEquals("", Cloud.uid());

        // A wrong password leaves nobody signed in.
        type(account, "parent@example.com", "wrong password!!"); tap(account, "Sign in");
        assertTrue(dialogText().contains("Sign in failed."));
        assertEquals("", Cloud.uid());
        type(account, "parent@example.com", "correct horse battery"); tap(account, "Sign in");
        assertTrue(screen(account).contains("Signed in: parent@example.com"));
        tap(account, "Logout on this phone");
        // press(-1) presses the dialog's positive button, confirming the reset request.
        type(account, "parent@example.com", ""); tap(account, "Reset app password"); press(-1);
        assertEquals("reset", auth.outbox.get(auth.outbox.size() - 1)[1]);
    }

    @Test public void passkeyAccountCreatedThenUsedToSignIn() throws Exception {
        Activity passkey = signInScreen();
        tap(passkey, "Create passkey account");
        // until() waits for the asynchronous passkey round trip.
        until(() -> screen(passkey).contains("Signed in: passkey account"));
        String uid = Cloud.uid();
        assertTrue(Cloud.verified());
        // After sign-out, signing in with the stored passkey must give back the same uid.
        FirebaseAuth.getInstance().signOut();
        Activity again = signInScreen();
        tap(again, "Sign in with passkey");
        until(() -> screen(again).contains("Signed in: passkey account"));
        assertEquals(uid, Cloud.uid());
    }

    @Test public void passkeyParentStaysVerifiedAfterARestartButAnUnverifiedEmailDoesNot() throws Exception {
        Activity passkey = signInScreen();
        tap(passkey, "Create passkey account");
        until(() -> screen(passkey).contains("Verified: true"));
        // A restart keeps the Firebase session and drops what the process held in memory.
        for (java.lang.reflect.Field f : PasskeyGate.class.getDeclaredFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) { f.setAccessible(true); f.set(null, null); }
        // After the static state is cleared, the passkey account still counts as verified, so the
        // QR button is offered.
        assertTrue(screen(start(PairActivity.class)).contains("Generate 3-minute pairing QR"));
        // An unverified email account replaces the passkey session and is refused the QR.
        signUp("parent@example.com", false);
        assertTrue(screen(start(PairActivity.class)).contains("Verify the parent email before creating a QR"));
    }

    @Test public void refusedPasskeyLeavesTheUserSignedOut() throws Exception {
        Activity passkey = signInScreen();
        tap(passkey, "Sign in with passkey");
        // With no stored passkey the platform step fails, and nobody is signed in.
        until(() -> screen(passkey).contains("Passkey sign-in not confirmed. Nobody signed in."));
        // Adds a passkey for the backend's RP id under a newly generated EC key pair that the
        // backend never registered, so the login reaches the backend and is refused with HTTP 403.
        Phone.passkeys.put("unknown", new Object[]{backend.Backend.RP_ID, java.security.KeyPairGenerator.getInstance("EC").generateKeyPair(), "u"});
        tap(passkey, "Sign in with passkey");
        until(() -> screen(passkey).contains("HTTP 403"));
        // After both failures, nobody is signed in.
        assertEquals("", Cloud.uid());
    }
}
