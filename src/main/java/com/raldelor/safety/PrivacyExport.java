/*
 * Shows a disclosure dialog before an account data export and opens ExportActivity only if the
 * user picks the positive button. Cancel just closes the dialog.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

public final class PrivacyExport {
    /**
     * Public compile-time flag; nothing in this class reads it.
     */
    public static final boolean ENABLED = true;

    private PrivacyExport() {}

    /**
     * The dialog text is the only consent step here, and starting ExportActivity is the sole
     * effect of confirming.
     */
    public static void ask(Activity a) {
        new AlertDialog.Builder(a).setTitle("Export accessible account records?")
        .setMessage("Create a private JSON copy from every server-accessible link involving your account, including retained location, usage, SOS, boundary, status and geofence records. Reads are paged to the returned end with no silent record truncation. A 100MB, 20minute or 1000link safety budget aborts instead of claiming success. Revoked/incomplete links contribute link metadata only. Privileged server routing, expired/deleted data and transient screen-session signaling are excluded. This is not an atomic or complete account export. Coordinates and package names are sensitive. A cloud document provider may upload your chosen destination; choose private storage. Cloud data is not changed.")
        .setNegativeButton("Cancel", null).setPositiveButton("Choose export destination", (d,w)->
            a.startActivity(new Intent(a, ExportActivity.class))).show();
    }
}
