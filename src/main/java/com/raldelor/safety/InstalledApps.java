/*
 * On an explicit request from the child, lists apps that have a launcher entry the package manager
 * returns to this app, shows them in a dialog, and optionally compares them with a saved set of
 * package names. review asks for confirmation, runs the query on a background thread, and then
 * returns to the UI thread to show the result with an option to save the current package set as
 * the baseline. forget erases that baseline. Each step re-checks current(), which requires a live
 * activity, the same uid and accountGeneration, and the role "Child". Only the "safety"
 * preferences are written.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

/** Explicit, on-demand, local visible-launchable-package review; no upload or alerting. */
public final class InstalledApps {
    public static final boolean ENABLED = true;
    private InstalledApps() {}

    /** Requires explicit user action; does not broadly query all installed apps. */
    public static void review(final Activity a) {
        final String uid = Cloud.uid();
        // The uid and session are captured before the first dialog, so every later step can detect
        // an account change made meanwhile.
        final long session = a.getSharedPreferences("safety", Context.MODE_PRIVATE).getLong("accountGeneration", 0);
        new AlertDialog.Builder(a).setTitle("Review visible launchable apps on this phone?")
                .setMessage("Android can return apps with a launcher entry that AZ Safety is allowed to see. This is not every installed package, not usage history, not installation time and not proof an absent app was uninstalled. App names can reveal private interests. Results stay on this phone; no parent upload or install alert is sent.")
                .setNegativeButton("Not now", null)
                .setPositiveButton("Review locally", (dialog, w) -> {
                    if (!current(a, uid, session)) return;
                    // The package query and label loading run off the main thread, and the result
                    // is passed back through runOnUiThread.
                    new Thread(() -> {
                        String text;
                        SortedSet<String> packages = null;
                        try {
                            PackageManager pm = a.getPackageManager();
                            // ACTION_MAIN with CATEGORY_LAUNCHER limits results to launchable
                            // entries, and queryIntentActivities returns only packages Android
                            // lets this app see.
                            Intent main = new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER);
                            List<ResolveInfo> activities =
                                    pm.queryIntentActivities(main, 0);
                            // Keyed by package name, the map sorts entries alphabetically and
                            // folds several launcher activities of one package into one entry,
                            // keeping the label of the last one seen.
                            TreeMap<String, String> ordered = new TreeMap<>();
                            for (ResolveInfo ri : activities) {
                                if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                                String p = ri.activityInfo.packageName;
                                CharSequence label = ri.loadLabel(pm);
                                String name = label == null ? p
                                        : label.toString().replaceAll("[\\p{Cntrl}\\p{Cf}]", "");
                                if (name.length() > 100) name = name.substring(0, 100);
                                ordered.put(p, name);
                                // More than 1000 distinct packages aborts the whole review through
                                // the catch, so a partial list is never shown as if it were
                                // complete.
                                if (ordered.size() > 1000) throw new IllegalStateException("Inventory safety bound exceeded");
                            }
                            // packages stays null if any step before this assignment throws, and a
                            // null value hides the save-baseline button later.
                            packages = VisibleInventoryState.validated(ordered.keySet());
                            Set<String> saved = a.getSharedPreferences("safety", Context.MODE_PRIVATE)
                                    .getStringSet("visibleInventoryBaseline", null);
                            String diff = "";
                            // Without a saved baseline no comparison section is shown, and with
                            // one only the counts of added and missing names are reported.
                            if (saved != null) {
                                VisibleInventoryState.Diff d = VisibleInventoryState.compare(saved, packages);
                                diff = "Newly visible since your saved review: " + d.newlyVisible.size()
                                        + "\nNo longer visible: " + d.noLongerVisible.size()
                                        + "\nVisibility changes are not confirmed installs or removals.\n\n";
                            }
                            StringBuilder sb = new StringBuilder(diff).append("Visible launchable packages: ")
                                    .append(ordered.size())
                                    .append("\nNot a complete installed inventory. No data sent.\n\n");
                            for (Map.Entry<String, String> e : ordered.entrySet())
                                sb.append(e.getValue()).append('\n').append(e.getKey()).append("\n\n");
                            text = sb.toString();
                        } catch (Exception e) {
                            text = "Android app visibility query failed or exceeded its safety bound. No empty-inventory or uninstall conclusion. No data sent.";
                        }
                        final String show = text;
                        final SortedSet<String> finalPackages = packages;
                        a.runOnUiThread(() -> {
                            // The result is dropped if the activity closed, the account changed or
                            // the role changed while the query ran.
                            if (!current(a, uid, session)) return;
                            TextView tv = new TextView(a); tv.setText(show); tv.setTextIsSelectable(true);
                            tv.setPadding(24, 16, 24, 16);
                            ScrollView sv = new ScrollView(a); sv.addView(tv);
                            AlertDialog.Builder b = new AlertDialog.Builder(a)
                                    .setTitle("This phone: visible launchable apps").setView(sv)
                                    .setPositiveButton("Close", null);
                            // The save option is offered only when a validated package set exists.
                            if (finalPackages != null) b.setNeutralButton("Save local comparison baseline", (x, y) -> {
                                if (!current(a, uid, session)) return;
                                new AlertDialog.Builder(a).setTitle("Remember this visible package list?")
                                        .setMessage("Store package names privately on this phone to compare during a later review. Names can reveal sensitive interests. No upload or background scanning. The list is erased on account, role or link change; you can forget it here.")
                                        .setNegativeButton("Not now", null)
                                        .setPositiveButton("Save on this phone", (z, w2) -> {
                                            if (current(a, uid, session)) {
                                                // Stores a fresh HashSet copy of the names, and
                                                // commit() writes it before the dialog closes.
                                                a.getSharedPreferences("safety", Context.MODE_PRIVATE).edit()
                                                        .putStringSet("visibleInventoryBaseline", new HashSet<>(finalPackages))
                                                        .commit();
                                            }
                                        }).show();
                            });
                            final AlertDialog resultDialog = b.create();
                            resultDialog.show();
                            // A main-looper handler keeps the tick and the dismiss on the UI
                            // thread.
                            final Handler timer = new Handler(Looper.getMainLooper());
                            // Closes the result dialog after 120 s or once the session is no longer current.
                            final Runnable close = new Runnable() { int n;
                                public void run() { if (!resultDialog.isShowing()) return;
                                    // Ticks once per second: n counts 1 through 119 while
                                    // reposting, and the 120th tick or any failed current() check
                                    // dismisses the dialog, about 120 s after it was shown.
                                    if (current(a, uid, session) && ++n < 120) timer.postDelayed(this, 1000);
                                    else resultDialog.dismiss(); } };
                            // Any dismissal, including Close, removes pending ticks. The handler
                            // is private to this dialog, so clearing all its callbacks affects
                            // only this timer.
                            resultDialog.setOnDismissListener(x -> timer.removeCallbacksAndMessages(null));
                            timer.postDelayed(close, 1000);
                        });
                    }, "visible-app-review").start();
                }).show();
    }

    public static void forget(Context c) {
        // Deletes the saved baseline synchronously, so the next review shows no comparison.
        c.getSharedPreferences("safety", Context.MODE_PRIVATE).edit().remove("visibleInventoryBaseline").commit();
    }

    static boolean current(Activity a, String uid, long session) {
        // The role must still be "Child" and the activity alive, in addition to an unchanged uid
        // and accountGeneration, for any step of the review to proceed.
        return !a.isFinishing() && !a.isDestroyed() && uid.equals(Cloud.uid())
                && session == a.getSharedPreferences("safety", Context.MODE_PRIVATE).getLong("accountGeneration", 0)
                && "Child".equals(a.getSharedPreferences("safety", Context.MODE_PRIVATE).getString("role", ""));
    }
}
