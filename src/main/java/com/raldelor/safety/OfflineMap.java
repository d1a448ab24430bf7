/*
 * Shows a confirmation dialog describing the local map option and starts OfflineMapActivity only
 * when the positive button is pressed; Cancel just closes the dialog.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * Confirmation dialog shown before opening the offline parent map.
 */
public final class OfflineMap {
  public static final boolean ENABLED = true;

  private OfflineMap() {}

  /**
   * The dialog and the started activity both use the given Activity, so it must still be running
   * when this is called.
   */
  public static void open(Activity activity) {
    new AlertDialog.Builder(activity)
        .setTitle("Open a local regional map?")
        .setMessage(
            "Choose the exact verified July2026Central India (328.6 MB, Lucknow) or Western India (213.0 MB, Mumbai) Mapsforge pack already saved on this phone. At least"
                + "345 MB free private storage is required for verified import; a cloud document provider may download the chosen file. Basemap rendering stays on this device; no hosted map provider receives your viewed area. AZ Safety still needs its existing cloud link to fetch consented child reports. No address lookup or routing. Outdated or out-of-region map data may be blank. Only use trusted downloads; no background download or map account is created.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton(
            "Choose local map",
            (dialog, which) ->
                activity.startActivity(new Intent(activity, OfflineMapActivity.class)))
        .show();
  }
}
