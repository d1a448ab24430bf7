/*
 * Runs account deletion in two stages. First, CleanupClient asks the server to clean up data.
 * Second, the Firebase login is deleted, but only after a fresh server status confirms the cleanup
 * finished. Before either stage the user reauthenticates, by password or, when the account has no
 * email, through PasskeyDelete, whose result returns via passkeyDone. The busy flag allows one
 * network step at a time. Every step and callback first checks current() and does nothing when it
 * reports false. Background threads return their results with runOnUiThread.
 */
package com.raldelor.safety;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

public final class DeletionActivity extends SafetyActivity {
  /**
   * The account and generation that requests are made for. The login-deletion callback compares
   * gen with the stored accountGeneration.
   */
  String uid;
  long gen;
  TextView status;
  EditText password;
  Button request;
  Button next;
  Button finish;
  /**
   * Set while a reauthentication, server call or login deletion is outstanding. New requests are
   * ignored until it clears.
   */
  boolean busy;
  /**
   * Set in onDestroy, so a late delete callback leaves the destroyed screen alone.
   */
  boolean ended;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    secureWindow();
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(28, 70, 28, 28);
    layout.setBackgroundColor(MainActivity.BG);
    status = new TextView(this);
    status.setTextColor(MainActivity.INK);
    status.setText("Deletion disabled. No request sent.");
    layout.addView(status);
    setContentView(layout);
  }

  void reauth(boolean delete) {
    if (!current()) return;
    if (busy) return;
    FirebaseUser user = Cloud.auth().getCurrentUser();
    if (user == null) return;
    if (user.getEmail() == null) {
      busy = true;
      PasskeyDelete.start(this, delete);
      return;
    }
    String entered = password.getText().toString();
    // The field is cleared before the empty check, so the password never stays on screen, even
    // after a failed attempt.
    password.setText("");
    if (entered.isEmpty()) {
      status.setText("Enter current AZ Safety app password. Nothing changed.");
      return;
    }
    busy = true;
    AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), entered);
    user.reauthenticate(credential).addOnCompleteListener(task -> {
      // Cleared before continuing, because verifyAndDelete and call both refuse to start while
      // busy is set.
      busy = false;
      if (!current()) return;
      if (!task.isSuccessful()) {
        status.setText("Recent sign-in failed. No deletion completion confirmed.");
        return;
      }
      if (delete) verifyAndDelete(user); else call("/delete-account");
    });
  }

  private void reauthAccountOnly(View view) {
    reauth(false);
  }

  private void reauthAndDelete(View view) {
    reauth(true);
  }

  private void checkDeletionStatus(View view) {
    call("/deletion-status");
  }

  void passkeyDone(boolean delete, boolean signedIn) {
    // busy stays set from PasskeyDelete.start until this callback, and it must be cleared here for
    // the next step to run.
    busy = false;
    if (!current()) return;
    if (!signedIn) {
      status.setText("Recent sign-in failed. No deletion completion confirmed.");
      return;
    }
    if (delete) {
      FirebaseUser user = Cloud.auth().getCurrentUser();
      if (user != null) verifyAndDelete(user);
    } else call("/delete-account");
  }

  void verifyAndDelete(FirebaseUser user) {
    if (!current()) return;
    if (busy) return;
    busy = true;
    new Thread(() -> {
      boolean verified;
      try {
        // Re-reads the status instead of trusting an earlier call() result, so the login is
        // deleted only on a fresh server answer.
        JSONObject record = CleanupClient.call(this, uid, gen, "/deletion-status");
        // All three must hold: cleanup is done, client deletion is required, and the record is not
        // yet deleted. Any exception counts as unconfirmed.
        verified = record.optBoolean("dataCleanupComplete", false)
            && record.optBoolean("requiresClientAuthDeletion", false)
            && !record.optBoolean("deleted", false);
      } catch (Exception error) {
        verified = false;
      }
      // Copied into a final local because verified is assigned in both try and catch, so the
      // lambda cannot capture it.
      boolean confirmed = verified;
      runOnUiThread(() -> {
        busy = false;
        if (!current()) return;
        if (!confirmed) {
          finish.setEnabled(false);
          status.setText("Fresh server data-cleanup confirmation unavailable. Login retained.");
          return;
        }
        busy = true;
        user.delete().addOnCompleteListener(task -> {
          busy = false;
          // The signed-in uid may be empty once the deleted user is gone. Otherwise it must still
          // be the user the request was made for.
          if (ended || isFinishing() || gen != getSharedPreferences("safety", MODE_PRIVATE).getLong("accountGeneration", 0L)
              || !(Cloud.uid().isEmpty() || uid.equals(Cloud.uid()))) return;
          if (task.isSuccessful()) {
            // Ends the session and signs out, then disables all three buttons so nothing can be
            // sent again for the deleted login.
            SessionSafety.stop(this);
            Cloud.auth().signOut();
            status.setText("This AZ Safety login deletion was confirmed after server data cleanup. Minimal server deletion tombstone/job receipt remains. No email-provider account changed.");
            finish.setEnabled(false);
            request.setEnabled(false);
            next.setEnabled(false);
          } else {
            status.setText("Login deletion not confirmed. Reauthenticate and retry; server data cleanup remains separate.");
          }
        });
      });
    }, "az-delete-confirm").start();
  }

  void call(String path) {
    if (!current()) return;
    if (busy) return;
    busy = true;
    new Thread(() -> {
      try {
        JSONObject record = CleanupClient.call(this, uid, gen, path);
        runOnUiThread(() -> {
          busy = false;
          if (!current()) return;
          boolean dataDone = record.optBoolean("dataCleanupComplete", false);
          boolean clientRequired = record.optBoolean("requiresClientAuthDeletion", false);
          boolean deleted = record.optBoolean("deleted", false);
          // Uses the same three-flag test as verifyAndDelete. Only this case enables the finish
          // button; any other record is shown as pending.
          if (dataDone && clientRequired && !deleted) {
            finish.setEnabled(true);
            status.setText("Server data cleanup confirmed. Your AZ Safety login still exists. Reenter app password and finish login deletion. This is pending, not complete account deletion.");
          } else {
            status.setText("Server deletion is pending. Continue cleanup to advance a bounded batch. Your login is retained until data cleanup completes.");
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          busy = false;
          if (current()) status.setText("Deletion not confirmed. Check connection/recent sign-in and continue later. Do not assume records were removed.");
        });
      }
    }, "az-delete-request").start();
  }

  boolean current() {
    return false;
  }

  @Override
  public void onDestroy() {
    ended = true;
    super.onDestroy();
  }
}
