/*
 * Covers the Alerts tab on one device that switches between the child and parent accounts:
 * registering and removing the parent's push token, SOS reports with and without a location fix,
 * receiving pushed messages, parent report and status-check notifications, and the emergency
 * dialer and call-or-text flow. setUp leaves a fresh backend with a linked child and verified
 * parent but selects no role, so each test picks one through as(), registerParentPush or prefs.
 * Work started by the UI is driven with runWork under its tag, and results are read back from
 * prefs, cloud collections, the messaging queue or posted notifications.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Alerts tab: cloud alerts, SOS, push receipt, parent checks and emergency options. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Ids from setUp; pair is the link id selected whenever a role is assumed.
     */
    String child, parent, pair;

    @Before public void setUp() throws Exception {
        // Same order as the Activity tab tests: stores are emptied before either account or the
        // link is created.
        boot(); child = signUp("child@example.com", false); parent = signUp("parent@example.com", true); pair = link(parent, child);
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    static NotificationManager notifications() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }

    /**
     * Builds a new MainActivity each time, so a tab opened after a state change shows that change.
     */
    static Activity alerts() { Activity main = start(MainActivity.class); tap(main, "Alerts"); return main; }

    /** The host hands a pushed message to the app's messaging service. */
    static void deliver(Map<String, String> data) { Robolectric.buildService(SafetyMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data)); idle(); }

    @Test public void cloudAlertConsentRegistersAndStopUnregisters() throws Exception {
        // registerParentPush already confirms consent and runs az-push, so the note shows server
        // registration before the tab is opened here.
        registerParentPush(pair);
        assertEquals("Server token registration confirmed; delivery is not yet confirmed.", prefs().getString("pushNote", ""));
        Activity main = alerts();
        tap(main, "Stop receiving on this device");
        // Stopping only enqueues az-unregister; the note confirms removal after that job runs.
        runWork("az-unregister");
        assertEquals("Receiving stopped; server token removal confirmed.", prefs().getString("pushNote", ""));
    }

    /**
     * With a fix, stores a last-known fix one minute old at 51.5, -0.12 with 12 m accuracy;
     * without one, only fixTime is removed, and the review below shows that report with no
     * location. Either way the SOS dialog is confirmed and the az-push work that submits it is
     * run.
     */
    static void sos(boolean withFix) throws Exception {
        if (withFix) prefs().edit().putLong("fixTime", System.currentTimeMillis() - 60_000).putString("lat", "51.5").putString("lon", "-0.12").putFloat("fixAccuracy", 12).commit();
        else prefs().edit().remove("fixTime").commit();
        Activity main = alerts();
        tap(main, "Review and send SOS"); press(-1);
        runWork("az-push");
    }

    @Test public void sosReachesTheParentAsOneNotificationAndAReport() throws Exception {
        // Keeps the parent's token so the messages sent to it can be collected after both SOS
        // sends.
        String token = registerParentPush(pair);
        as("Child", "child@example.com", pair);
        sos(true);
        // Submission is recorded as accepted by the push service but not as received by the
        // parent.
        assertEquals("Push service accepted submission, parent receipt not confirmed. Call if urgent.", prefs().getString("sosStatus", ""));
        sos(false);
        List<DocumentSnapshot> reports = done(Cloud.pair(pair).collection("sos").get()).getDocuments();
        assertEquals(2, reports.size());
        List<Map<String, String>> pushed = FirebaseMessaging.take(token);
        // Two sends must leave two reports in the link's sos collection and two messages for the
        // parent's token.
        assertEquals(2, pushed.size());

        // The parent opts in before delivery, as the alerts consent would have.
        as("Parent", "parent@example.com", pair); prefs().edit().putBoolean("pushOptIn", true).commit();
        deliver(pushed.get(0));
        runWork("az-push");
        // Delivering the first message and running az-push must yield exactly one notification,
        // carrying the SOS title.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("AZ Safety SOS report received", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title"));
        Map<String, String> tampered = new HashMap<>(pushed.get(1)); tampered.put("reportId", "other");
        deliver(tampered);
        // A copy whose reportId is changed must enqueue no unique work named az-event- plus its
        // eventId.
        assertEquals(0, androidx.work.WorkManager.getInstance(app()).getWorkInfosForUniqueWork("az-event-" + tampered.get("eventId")).get().size());

        Activity main = alerts();
        tap(main, "Review selected child SOS reports");
        until(() -> dialogText().contains("Last-known fix: "));
        assertTrue(dialogText().contains("51.50000, -0.12000, accuracy 12 m"));
        // The parent's review lists both reports: the first with its fix at five decimals and
        // whole metres, the second without location.
        assertTrue(dialogText().contains("No location included."));
    }

    @Test public void newTokenAndDroppedMessagesAreHandled() throws Exception {
        registerParentPush(pair);
        SafetyMessagingService s = Robolectric.buildService(SafetyMessagingService.class).create().get();
        s.onDeletedMessages();
        // A dropped-messages callback leaves a note asking for a manual refresh.
        assertEquals("Some alerts may be missing. Refresh reports manually.", prefs().getString("pushNote", ""));
        s.onNewToken("fresh");
        runWork("az-push");
        // A new token enqueues az-push, and once it runs the note returns to registration
        // confirmed.
        assertEquals("Server token registration confirmed; delivery is not yet confirmed.", prefs().getString("pushNote", ""));
    }

    @Test public void reportNotificationsAndStatusChecksNotifyThenStop() throws Exception {
        as("Parent", "parent@example.com", pair);
        Activity main = alerts();
        tap(main, "Review report-notification categories");
        List<android.view.View> all = new java.util.ArrayList<>(); views(dialog().getWindow().getDecorView(), all);
        // Walks every view in the dialog and checks only the category whose label starts with
        // Observed geofence.
        for (android.view.View v : all) if (v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith("Observed geofence")) ((CheckBox) v).setChecked(true);
        press(-1);
        tap(main, "Review parent status-check consent"); press(-1);
        // An entry transition observed now whose received time is one second ahead of the current
        // clock.
        Map<String, Object> t = new HashMap<>(); t.put("observed", Timestamp.now()); t.put("received", new Timestamp(new Date(System.currentTimeMillis() + 1000))); t.put("kind", "entry");
        done(Cloud.pair(pair).collection("transitions").add(t));
        // A status received two hours ago, beyond the 90 minutes that HomeTest's family view
        // treats as not reporting.
        HomeTest.status(pair, 2 * 3600_000);
        runWork("az-report-alerts"); runWork("az-status-alerts");
        assertNotNull(shadowOf(notifications()).getNotification(80));
        // The report job must post id 80 and the status job id 79.
        assertNotNull(shadowOf(notifications()).getNotification(79));
        main = alerts();
        tap(main, "Stop report notifications"); tap(main, "Stop parent status checks");
        assertNull(shadowOf(notifications()).getNotification(80));
        assertNull(shadowOf(notifications()).getNotification(79));
        // Both flags must be stored as false; with true as the default, a missing key for either
        // fails.
        assertFalse(prefs().getBoolean("reportAlertsOptIn", true) || prefs().getBoolean("statusAlertsOptIn", true));
    }

    @Test public void emergencyDialerAndCheckedContactCallOrText() throws Exception {
        // Only the role is set and nobody signs in; the emergency flows run on that alone.
        prefs().edit().putString("role", "Child").commit();
        Activity main = alerts();
        tap(main, "Open emergency options"); press(-1);
        // The positive press opens the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        tap(main, "Review contact call or text"); field(0).setText("(020) 123-4567"); press(-3);
        // The neutral press places a call, and punctuation and spaces are stripped: (020) 123-4567
        // becomes tel:0201234567.
        assertEquals("tel:0201234567", shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, "Review contact call or text"); field(0).setText("+44 20 1234 5678"); field(1).setText("Call me"); press(-1);
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The positive press texts instead; spaces are removed but the leading plus kept, and the
        // message travels as sms_body.
        assertEquals("smsto", sms.getData().getScheme()); assertEquals("+442012345678", sms.getData().getSchemeSpecificPart()); assertEquals("Call me", sms.getStringExtra("sms_body"));
        tap(main, "Review contact call or text"); field(0).setText("12"); press(-1);
        // Two digits are refused as a phone number.
        assertTrue(dialogText().contains("Check the phone number and enter one recipient only."));
        tap(main, "Review contact call or text"); field(0).setText("0201234567"); field(1).setText("  "); press(-1);
        // A whitespace-only message is refused; the expected text has no spaces around the numbers
        // and must match exactly.
        assertTrue(dialogText().contains("Write a message between1and1000characters."));
        // Neither refused attempt may start an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
