/*
 * Drives the Activity tab under Robolectric as a person would, checking the local review of
 * Android-visible apps, local usage and screen-event summaries, one-off and automatic usage
 * sharing with the parent, and the local usage-limit reminder. setUp gives each test a fresh
 * backend, an unverified child and a verified parent with a confirmed link, and this device signed
 * in as the child. The helpers seed the shadow UsageStatsManager and PackageManager before a tap
 * reads them. parentView switches the same device to the parent account to read what the child
 * uploaded.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.work.WorkInfo;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The child's Activity tab, and the parent's view of shared usage. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {
    /**
     * Ids from signUp and link; pair is the link id that as() selects for whichever role a test
     * plays.
     */
    String child, parent, pair;

    @Before public void setUp() throws Exception {
        // Order matters: boot empties the stores first, then the parent is signed up verified and
        // the child unverified, and link writes an already confirmed link record without going
        // through pairing.
        boot(); child = signUp("child@example.com", false); parent = signUp("parent@example.com", true); pair = link(parent, child);
        as("Child", "child@example.com", pair);
        // The reminder test reads posted notifications, which need this permission.
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    static UsageStatsManager usage() { return (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE); }

    /** Usage access granted and today's foreground use recorded, as the phone would report it. */
    static void used(String pkg, long minutes) {
        // Sets the usage-stats app-op to allowed for this app's uid, so the tab treats usage
        // access as granted; every call re-applies it.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode("android:get_usage_stats", android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // The record spans ten seconds ago to one second ago, so it counts as today; minutes are
        // stored as foreground milliseconds, e.g. 5 becomes 300000.
        shadowOf(usage()).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 10_000).setLastTimeStamp(now - 1000).setTotalTimeInForeground(minutes * 60_000).build());
    }

    /**
     * Each call builds a new MainActivity, so tests call it again after a change to get a freshly
     * rendered tab.
     */
    static Activity tab() { Activity main = start(MainActivity.class); tap(main, "Activity"); return main; }

    static void launcher(String pkg) {
        // A minimal launcher entry whose label is the package name, which lets the review dialog
        // be matched on the package.
        ResolveInfo r = new ResolveInfo(); r.activityInfo = new ActivityInfo(); r.activityInfo.packageName = pkg; r.activityInfo.name = pkg + ".Main"; r.nonLocalizedLabel = pkg;
        // Each call adds another resolve entry for MAIN/LAUNCHER, so a second call leaves two
        // visible apps.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
    }

    @Test public void visibleAppsReviewBaselineAndForget() throws Exception {
        launcher("com.example.maps");
        Activity main = tab();
        tap(main, "Review Android-visible apps"); press(-1);
        // The review finishes off the main thread, so the test polls until the list appears.
        until(() -> dialogText().contains("com.example.maps"));
        // After a neutral press then a positive press, the saved baseline set must contain the
        // reviewed package.
        press(-3); press(-1);
        assertTrue(prefs().getStringSet("visibleInventoryBaseline", null).contains("com.example.maps"));
        launcher("com.example.chat");
        main = tab();
        tap(main, "Review Android-visible apps"); press(-1);
        // With maps already in the baseline and chat newly added, the comparison must count one
        // new app and none removed.
        until(() -> dialogText().contains("Newly visible since your saved review: 1\nNo longer visible: 0"));
        press(-1);
        tap(main, "Forget saved local package comparison");
        // Forgetting removes the preference key outright rather than saving an empty set.
        assertFalse(prefs().contains("visibleInventoryBaseline"));
    }

    @Test public void localUsageAndScreenEvents() throws Exception {
        // A zero-minute record must read as no usage at all.
        used("com.example.maps", 0);
        Activity main = tab();
        tap(main, "Read last 7 days locally");
        assertTrue(dialogText().contains("No usage records available."));
        // An app-resume event with no screen on/off events must still give the empty
        // screen-interactive result.
        shadowOf(usage()).addEvent("com.example.maps", System.currentTimeMillis() - 900_000, UsageEvents.Event.ACTIVITY_RESUMED);
        tap(main, "Review screen-interactive events / 30 day(s)");
        assertTrue(dialogText().contains("No screen-interactive events are available."));
        // Adds a five-minute record for the same package, so today's read can list it at 5 min.
        used("com.example.maps", 5);
        long now = System.currentTimeMillis();
        shadowOf(usage()).addEvent("android", now - 600_000, UsageEvents.Event.SCREEN_INTERACTIVE);
        // Screen on ten minutes ago and off five minutes ago form one segment of 600000 - 300000 =
        // 300000 ms, reported as 5 min.
        shadowOf(usage()).addEvent("android", now - 300_000, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        tap(main, "Read today's local usage");
        assertTrue(dialogText().contains("com.example.maps · 5 min"));
        tap(main, "Review screen-interactive events / 1 day(s)");
        assertTrue(dialogText().contains("Observed screen-interactive duration: 5 min across 1 observed segment(s)."));
    }

    /**
     * Signs this device into the parent account for the same link, opens a new tab and polls until
     * the loaded dialog shows its Window line.
     */
    String parentView() throws Exception {
        as("Parent", "parent@example.com", pair);
        Activity main = tab();
        tap(main, "Load actual shared usage snapshots");
        until(() -> dialogText().contains("Window: "));
        return dialogText();
    }

    @Test public void oneSnapshotSharedByTheChildIsShownToTheParent() throws Exception {
        used("com.example.maps", 7);
        Activity main = tab();
        // The positive press confirms the upload, and the confirmation is read from the resulting
        // dialog.
        tap(main, "Share 7 day(s) with confirmed parent"); press(-1);
        assertTrue(dialogText().contains("Usage snapshot upload confirmed."));
        String shown = parentView();
        // The window length must be followed directly by the app line, so both the 7-day window
        // and the 7 minutes are checked together.
        assertTrue(shown.contains(" / 7 day(s)\ncom.example.maps · 7 min"));
    }

    @Test public void automaticReportsUploadThreeSnapshotsThenStop() throws Exception {
        used("com.example.maps", 9);
        Activity main = tab();
        tap(main, "Review automatic usage consent"); press(-1);
        // Accepting consent enqueues work tagged az-usage; a single run must upload three
        // snapshots.
        runWork("az-usage");
        List<DocumentSnapshot> shared = done(Cloud.pair(pair).collection("activity").orderBy("days").get()).getDocuments();
        assertEquals(3, shared.size());
        // Ordered by days ascending, the third document holds the longest window, 30 days.
        assertEquals(Long.valueOf(30), shared.get(2).getLong("days"));
        // Defaulting to 0 makes a missing timestamp fail the check.
        assertTrue(prefs().getLong("lastAutomaticUsageSync", 0) > 0);
        main = tab();
        tap(main, "Stop automatic usage reports");
        // Assumes one job carries the tag; stopping must leave it cancelled.
        assertEquals(WorkInfo.State.CANCELLED, androidx.work.WorkManager.getInstance(app()).getWorkInfosByTag("az-usage").get().get(0).getState());
        // The parent must see the 30-day snapshot with the 9 minutes uploaded by the automatic
        // run.
        assertTrue(parentView().contains(" / 30 day(s)\ncom.example.maps · 9 min"));
    }

    @Test public void usageLimitReminderNotifiesOnlyOverTheLimit() throws Exception {
        used("com.example.maps", 45);
        Activity main = tab();
        // A limit of 0 is refused with the 1-1440 range message.
        tap(main, "Review local reminder"); field(0).setText("0"); press(-1);
        assertTrue(dialogText().contains("Enter 1 through 1440 minutes."));
        tap(main, "Review local reminder"); field(0).setText("60"); press(-1);
        runWork("az-usage-limit");
        android.app.NotificationManager n = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 45 minutes used against a 60-minute limit must post nothing under notification id 83.
        assertNull(shadowOf(n).getNotification(83));
        main = tab();
        tap(main, "Review local reminder"); field(0).setText("30"); press(-1);
        runWork("az-usage-limit");
        // Lowering the limit to 30 puts the 45 minutes over it, so the same job now posts id 83
        // naming the limit.
        assertTrue(shadowOf(n).getNotification(83).extras.getString("android.text").contains("30-minute reminder"));
        main = tab();
        tap(main, "Stop local reminder");
        assertNull(shadowOf(n).getNotification(83));
        // Stopping cancels the notification and stores an explicit false; the true default makes a
        // missing key fail.
        assertFalse(prefs().getBoolean("usageLimitOptIn", true));
    }
}
