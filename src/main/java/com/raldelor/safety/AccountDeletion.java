/*
 * Shows a dialog saying cloud account deletion is unavailable; ask() sends nothing and opens no
 * other screen.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Cloud account deletion is disabled. ask() only explains that no deletion request is sent.
 */
public final class AccountDeletion {
    public static final boolean ENABLED = false;

    private AccountDeletion() {}

    public static void ask(Activity activity) {
        // The Close button only dismisses the dialog; no data is written or requested.
        new AlertDialog.Builder(activity)
                .setMessage("Cloud account deletion is unavailable until the separately scoped cleanup service, exact data policy and real-phone recovery tests pass. Local reset is not cloud deletion. No deletion request sent.")
                .setPositiveButton("Close", null).show();
    }

    private static void openDeletionScreen(Activity activity, DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, DeletionActivity.class));
    }
}
