/*
 * Builds the account screen in code and rebuilds it with show() after every state change.
 * Signed-in users get verification, refresh, deletion-review and logout buttons, while signed-out
 * users get email and password fields with create, sign-in and reset actions. Each action starts a
 * Firebase Auth task and reports the outcome through message() dialogs. The busy flag, set through
 * pending(), disables the buttons while a task runs, and the operation counter lets a late
 * callback see that onDestroy or a newer attempt has overtaken it. A static policy shared by every
 * instance throttles verification email requests.
 */
package com.raldelor.safety;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

/** Account screen: create, sign into, verify, reset or log out of an email account on this phone. */
public class AccountActivity extends SafetyActivity {
    EditText email, password;
    boolean busy;
    /**
     * Raised by each create, sign-in or reset attempt and by onDestroy; a callback keeps the value
     * it was started with and drops its result if the two differ, so a sign-in that finishes with
     * token 3 after onDestroy has raised this to 4 shows nothing.
     */
    long operation;
    /**
     * Static, so throttling outlives a recreated activity; start() gets the uid and the
     * elapsedRealtime clock, and a false result refuses the request.
     */
    static final VerificationRequestPolicy verificationRequests = new VerificationRequestPolicy();
    boolean alive() { return !isFinishing() && !isDestroyed(); }

    /**
     * Async callbacks use this so that a result for a user who has since signed out or been
     * replaced is not shown; it needs the activity alive and the captured uid equal to
     * Cloud.uid().
     */
    boolean same(FirebaseUser captured) { return alive() && captured != null && Cloud.auth().getCurrentUser() != null && captured.getUid().equals(Cloud.uid()); }
    LinearLayout root;

    /**
     * Walks only the direct children of root, which is enough because button() adds every button
     * straight to root; the click wrapper in button() checks busy as well.
     */
    void pending(boolean value) {
        busy = value;
        if (root != null) for (int index = 0; index < root.getChildCount(); index++)
            if (root.getChildAt(index) instanceof Button)
                root.getChildAt(index).setEnabled(!value);
    }

    /**
     * Raising operation makes any pending create, sign-in or reset callback return early instead
     * of touching a dying screen.
     */
    @Override public void onDestroy() {
        operation++; if (password != null) password.setText(""); super.onDestroy();
    }

    void requestVerification(FirebaseUser captured) {
        // Anonymous child identities and already verified users never trigger a send.
        if (!same(captured) || captured.isAnonymous() || captured.isEmailVerified()) return;
        // When the policy refuses, no email is sent and the user is told that refresh does not
        // resend.
        if (!verificationRequests.start(captured.getUid(), SystemClock.elapsedRealtime())) {
            message("Wait a minute before requesting another verification email. Refresh verification after using the existing email; refresh does not resend."); return;
        }
        pending(true);
        captured.sendEmailVerification().addOnCompleteListener(task -> {
            // If the user changed or the screen closed, the result is dropped without a dialog.
            if (!same(captured)) return; pending(false);
            message(task.isSuccessful() ? "Verification email requested, not delivered or verified yet. Check this address's inbox and spam. Use its newest link, then Refresh verification. Do not keep requesting new emails while delivery is delayed." : "Verification request not confirmed. Account still exists. Wait before retrying; no email delivery or verification is confirmed.");
        });
    }

    @Override public void onCreate(Bundle saved) { super.onCreate(saved); show(); }

    void show() {
        if (!alive()) return;
        // Each call throws away the old view tree and root, so busy is reset along with the
        // buttons it guarded.
        busy = false;
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(36, 70, 36, 30); root.setBackgroundColor(MainActivity.BG);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("AZ Safety · secure email login\nDevelopment build: physical testing pending");
        title.setTextSize(22); title.setTextColor(MainActivity.GREEN); root.addView(title);
        FirebaseUser current = Cloud.auth().getCurrentUser();
        if (current != null) {
            TextView who = new TextView(this);
            who.setText("Signed in: " + (current.isAnonymous() ? "Child device identity" : current.getEmail()) +
                    "\nVerified email: " + current.isEmailVerified());
            who.setTextColor(MainActivity.INK); root.addView(who);
            if (!current.isAnonymous()) {
                if (!current.isEmailVerified()) {
                    TextView verify = new TextView(this);
                    verify.setText("Email verification is required to create a parent QR. A separate child account can claim a QR and approve pairing without email verification. SOS/push remains disabled and has additional verification requirements. No phone feature has passed acceptance.");
                    verify.setTextColor(MainActivity.MUTED); root.addView(verify);
                }
                if (!current.isEmailVerified()) button("Request verification email", () -> requestVerification(current));
                // Reload fetches the latest verified flag, then getIdToken(true) forces a new ID
                // token; show() redraws only if both succeed.
                button("Refresh verification", () -> {
                    if (!same(current)) return; pending(true);
                    current.reload().addOnCompleteListener(task -> {
                        if (!same(current)) return;
                        if (!task.isSuccessful()) { pending(false); message("Could not refresh verification. Check your connection."); return; }
                        current.getIdToken(true).addOnCompleteListener(token -> {
                            if (!same(current)) return;
                            pending(false);
                            if (token.isSuccessful()) show(); else message("Fresh session not confirmed. Sign in again if needed.");
                        });
                    });
                });
            }
            button("Review cloud account deletion", () -> AccountDeletion.ask(this));
            button("Logout on this phone", () -> {
                // Stop session work, sign out, then forget the local pairing and location sharing.
                SessionSafety.stop(this);
                Cloud.auth().signOut();
                getSharedPreferences("safety", MODE_PRIVATE).edit()
                        .remove("pair").putBoolean("shareLocation", false).apply();
                show();
            }); button("Back", this::finish); return;
        }
        email = new EditText(this); email.setHint("Email address"); email.setTextColor(MainActivity.INK); email.setHintTextColor(MainActivity.MUTED); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); root.addView(email);
        password = new EditText(this); password.setHint("App password (not your email password)"); password.setTextColor(MainActivity.INK); password.setHintTextColor(MainActivity.MUTED); password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(password);
        button("Create account", () -> {
            String address = email.getText().toString().trim(); String secret = password.getText().toString();
            if (address.isEmpty()) { message("Enter the email address for this account."); return; }
            // Checked locally before any network call; an empty address is reported first, then a
            // secret shorter than 12 characters.
            if (secret.length() < 12) { message("Use at least 12 characters for this app's password."); return; }
            // attempt holds the field that contained the secret, so the callback clears that field
            // even after show() has replaced password.
            pending(true); final long token = ++operation; EditText attempt = password;
            Cloud.auth().createUserWithEmailAndPassword(address, secret).addOnCompleteListener(task -> {
                // The field is cleared before the staleness check, so the typed secret is wiped
                // even when the result is discarded.
                attempt.setText(""); if (!alive() || token != operation) return; pending(false);
                // The new user is captured before show() redraws, then a verification email is
                // requested automatically through the throttle.
                if (task.isSuccessful()) { FirebaseUser created = Cloud.auth().getCurrentUser(); show(); if (created != null) requestVerification(created); }
                else message("Account creation failed. Check address, network and password policy. No login confirmed.");
            });
        });
        button("Sign in", () -> {
            if (email.getText().toString().trim().isEmpty() || password.getText().length() == 0) { message("Enter the email address and app password."); return; }
            pending(true); final long token = ++operation; EditText attempt = password;
            Cloud.auth().signInWithEmailAndPassword(email.getText().toString().trim(), attempt.getText().toString())
                    .addOnCompleteListener(task -> {
                attempt.setText(""); if (!alive() || token != operation) return; pending(false);
                if (task.isSuccessful()) show(); else message("Sign in failed. Check your details and connection.");
            });
        });
        button("Reset app password", () -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) { message("Enter the email address for this account."); return; }
            new AlertDialog.Builder(this).setMessage("Request an app-password reset email for the address you entered? This does not change your email provider password.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Request", (dialog, which) -> {
                // Rechecked on confirm because the state can change while the dialog is open;
                // nothing is sent if someone signed in meanwhile.
                if (!alive() || busy || Cloud.auth().getCurrentUser() != null) return;
                pending(true); final long token = ++operation;
                Cloud.auth().sendPasswordResetEmail(address).addOnCompleteListener(result -> {
                    if (!alive() || token != operation) return; pending(false);
                    // Success and failure show the same text, so the dialog does not reveal
                    // whether the address has an account.
                    message("If the account is eligible, check its inbox. Delivery is not guaranteed.");
                });
            }).show();
        }); button("Back", this::finish);
    }

    /**
     * Clicks are ignored while a task is pending or the activity is finishing.
     */
    void button(String label, Runnable action) { Button b = new Button(this); b.setText(label); root.addView(b); b.setOnClickListener(v -> { if (!busy && alive()) action.run(); }); }

    void message(String text) {
        // Nothing is shown once the activity is finishing or destroyed.
        if (alive()) new AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show();
    }
}
