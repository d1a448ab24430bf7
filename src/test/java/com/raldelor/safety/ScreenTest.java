package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Screen sessions. One process plays both phones, so each step runs while its own account and role
 * are signed in, and the other phone's screen is left as its account change leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    String child, parent, pair;

    @Before public void setUp() throws Exception { boot(); child = signUp("child@example.com", false); parent = signUp("parent@example.com", true); pair = link(parent, child); }

    static Activity alerts() { Activity main = start(MainActivity.class); tap(main, "Alerts"); return main; }

    /** Read without idling the main looper, which would deliver the other phone's events now. */
    DocumentSnapshot session(String id) { return Cloud.pair(pair).collection("screenSessions").document(id).get().getResult(); }

    /** The parent sends a request; returns the viewer it opens. */
    Activity request() throws Exception {
        as("Parent", "parent@example.com", pair);
        Activity main = alerts();
        tap(main, "Review screen-session request"); press(-1);
        Activity viewer = next(main);
        assertTrue(screen(viewer).contains("Waiting for child consent."));
        return viewer;
    }

    /** The child reviews the newest request and answers the dialog. */
    Activity review(int answer) throws Exception {
        as("Child", "child@example.com", pair);
        Activity main = alerts();
        tap(main, "Review parent screen requests"); press(answer);
        return main;
    }

    @Test public void childConsentsParentViewsThenChildStops() throws Exception {
        Intent viewing = request().getIntent();
        String id = viewing.getStringExtra("request");
        Activity consent = next(review(-1));
        assertEquals("approved", session(id).getString("state"));
        ShadowActivity.IntentForResult capture = shadowOf(consent).getNextStartedActivityForResult();
        while (capture.requestCode != 41) capture = shadowOf(consent).getNextStartedActivityForResult();
        shadowOf(consent).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ServiceController<ScreenShareService> service = Robolectric.buildService(ScreenShareService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        until(() -> { try { return "active".equals(session(id).getString("state")); } catch (Exception e) { return false; } });
        assertTrue(session(id).getString("offer").startsWith("v=0"));
        assertTrue(prefs().getBoolean("screenSharing", false));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        as("Parent", "parent@example.com", pair);
        // The relay answers only once the viewer is up, so the steps below can run one task at a time.
        Activity viewer;
        synchronized (backend.Backend.class) { viewer = Robolectric.buildActivity(ScreenViewActivity.class, viewing).setup().get(); }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only tasks already due run, one at a time, so the clock stands and the child's phone sees the answer later.
        for (int i = 0; i < 400 && session(id).getString("answer") == null; i++)
            if (looper.getNextScheduledTaskTime().toMillis() > android.os.SystemClock.uptimeMillis() || looper.getNextScheduledTaskTime().isZero()) Thread.sleep(10); else looper.runOneTask();
        assertTrue(session(id).getString("answer").startsWith("v=0"));
        assertTrue(screen(viewer).contains("Video track negotiated."));

        as("Child", "child@example.com", pair);
        idle();
        assertTrue(service.get().answered);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        tap(alerts(), "Stop screen sharing");
        service.destroy();
        assertEquals("stopped", session(id).getString("state"));
        assertFalse(prefs().getBoolean("screenSharing", true));
        as("Parent", "parent@example.com", pair);
        assertTrue(Robolectric.buildActivity(ScreenViewActivity.class, viewing).setup().get().isFinishing());
    }

    @Test public void declinedOrExpiredRequestsCaptureNothing() throws Exception {
        String id = request().getIntent().getStringExtra("request");
        review(-2);
        assertEquals("stopped", session(id).getString("state"));
        Map<String, Object> old = new HashMap<>();
        old.put("parent", parent); old.put("child", child); old.put("state", "requested"); old.put("childConsent", false);
        old.put("expires", new Timestamp(new Date(System.currentTimeMillis() - 1000)));
        done(Cloud.pair(pair).collection("screenSessions").document("old").set(old));
        Activity consent = Robolectric.buildActivity(ScreenConsentActivity.class, new Intent().putExtra("pair", pair).putExtra("request", "old")).setup().get(); idle();
        assertTrue(screen(consent).contains("Request expired or unavailable. Nothing captured."));
        for (ShadowActivity.IntentForResult r; (r = shadowOf(consent).getNextStartedActivityForResult()) != null; ) assertNotEquals(41, r.requestCode);
    }
}
