/*
 * Robolectric tests of the Settings tab, run through the Host helpers. Each test either puts a
 * role straight into preferences or signs up and links two accounts, then taps labelled controls
 * and checks screen text, dialogs, started intents, stored preferences, WorkManager state or the
 * bytes of a written file. Lock is installed as a shadow, and the app-lock test drives it with
 * Lock.succeed() and Lock.cancel().
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.work.WorkInfo;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The Settings tab, device status reports, the parent's app lock and the private export. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Lock.class)
public class SettingsTest {
    /**
     * Lock.waiting is static, so it is set back to null before each test instead of carrying over
     * from the one before.
     */
    @Before public void setUp() throws Exception { boot(); Lock.waiting = null; }

    static Activity settings() { Activity main = start(MainActivity.class); tap(main, "Settings"); return main; }

    @Test public void deviceOnlyCardPermissionsAndAppSettings() throws Exception {
        prefs().edit().putString("role", "Child").commit();
        Activity main = settings();
        // Only the role is set and no account is signed in, so the card shows Child with no
        // location access. The Usage Access value is left unchecked because the match stops at its
        // label.
        assertTrue(screen(main).contains("Role: Child\nLocation: Not allowed\nUsage Access: "));
        assertTrue(screen(main).contains("Cloud session: signed out\nLast confirmed upload: never\nSelected link: none\nSharing enabled: false"));
        // -1 is the value of DialogInterface.BUTTON_POSITIVE, so this accepts the explanation
        // dialog before the permission request is checked.
        tap(main, "Allow visible notifications"); press(-1);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(12, asked.requestCode); assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        tap(main, "Android app settings");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        assertEquals("package:com.raldelor.safety.test", open.getDataString());
    }

    @Test public void childStatusReportsReachTheParentUntilStopped() throws Exception {
        String child = signUp("child@example.com", false), parent = signUp("parent@example.com", true), pair = link(parent, child);
        as("Child", "child@example.com", pair);
        Activity main = settings();
        tap(main, "Review status-report consent"); press(-1);
        // The status document under the pair exists only once the work tagged az-status has run
        // and uploaded a report.
        runWork("az-status");
        assertTrue(done(Cloud.pair(pair).collection("status").document("current").get()).exists());
        main = settings();
        tap(main, "Stop device status reporting");
        // get(0) needs at least one work item with this tag still listed, and stopping must leave
        // it there in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, androidx.work.WorkManager.getInstance(app()).getWorkInfosByTag("az-status").get().get(0).getState());
        as("Parent", "parent@example.com", pair);
        main = start(MainActivity.class);
        tap(main, "Review received protection status");
        // The parent's dialog is polled with until, and the report's lines are checked only after
        // its heading appears.
        until(() -> dialogText().contains("Recently received status report"));
        assertTrue(dialogText().contains("Location permission: denied"));
    }

    @Test public void parentAppLockNeedsUnlockAndCoversMain() throws Exception {
        prefs().edit().putString("role", "Parent").commit();
        Activity main = settings();
        tap(main, "Review optional system app lock");
        assertTrue(dialogText().contains("Set up a device screen lock in Android Settings first."));
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        tap(main, "Review optional system app lock");
        // A cancelled prompt leaves appLock off. Only the prompt that succeeds next turns it on.
        Lock.cancel();
        assertFalse(prefs().getBoolean("appLock", false));
        tap(main, "Review optional system app lock");
        Lock.succeed();
        assertTrue(prefs().getBoolean("appLock", false));
        Activity locked = start(MainActivity.class);
        // Once appLock is stored, a newly started MainActivity shows the lock cover until the
        // prompt succeeds.
        assertTrue(screen(locked).contains("AZ Safety locked"));
        Lock.succeed();
        assertFalse(screen(locked).contains("AZ Safety locked"));
        Activity again = start(MainActivity.class);
        Lock.cancel();
        // Cancelling the prompt at launch finishes the activity.
        assertTrue(again.isFinishing());
    }

    @Test public void privateExportWritesTheLinksAndTheirRecords() throws Exception {
        prefs().edit().putString("role", "Parent").commit();
        Activity main = settings();
        tap(main, "Review private selected-link export"); press(-1);
        assertTrue(screen(next(main)).contains("Start a fresh export while signed in."));
        String child = signUp("child@example.com", false), parent = signUp("parent@example.com", true), pair = link(parent, child);
        HomeTest.status(pair, 60_000);
        as("Parent", "parent@example.com", pair);
        main = settings();
        tap(main, "Review private selected-link export"); press(-1);
        Activity export = next(main);
        // The export screen's first started activity for result is the system picker that creates
        // the output document.
        ShadowActivity.IntentForResult pick = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        Uri out = Uri.parse("content://documents/export.json"); ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The shadow content resolver sends writes for this URI into the byte buffer, so the test
        // can read the file back.
        shadowOf(app().getContentResolver()).registerOutputStream(out, bytes);
        // Returning the URI with RESULT_OK is what lets the export screen write. The until below
        // waits for the write to finish.
        shadowOf(export).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(out));
        until(() -> screen(export).contains("Private export written: "));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Only the one linked pair is counted, and its recordId is the pair id returned by link.
        assertEquals(1, json.getInt("accessibleLinkCount"));
        JSONObject link = json.getJSONArray("links").getJSONObject(0);
        assertEquals(pair, link.getString("recordId"));
        // The value is read from links[0].status[0].data.battery, so the export must nest each
        // link's status records with their fields under data.
        assertEquals(80, link.getJSONArray("status").getJSONObject(0).getJSONObject("data").getInt("battery"));
    }
}
