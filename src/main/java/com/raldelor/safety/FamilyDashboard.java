/*
 * Static entry point that launches the family overview screen from any activity; ENABLED is a
 * constant flag exposed alongside it.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.content.Intent;

public final class FamilyDashboard {
    /** Reporting overview enabled. */
    public static final boolean ENABLED = true;

    private FamilyDashboard() {}

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, FamilyDashboardActivity.class));
    }
}
