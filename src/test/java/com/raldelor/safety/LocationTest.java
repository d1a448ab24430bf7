/*
 * Drives the Location tab through three Robolectric scenarios: a local check that shows a fix, its
 * provider address and a map link; sharing, where the service seals each fix into a preference
 * queue and the "az-location-sync" work uploads it as a pair report; and a boundary flow, where
 * the parent saves a fence, the child opts in, and crossings become transitions and pushes. Before
 * each test, setUp signs up a child and a parent, links them and grants location permissions. The
 * helpers fix, service, tab and fence build the inputs and walk the UI so that each test reads as
 * a sequence of taps.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Location tab: local check, sharing with the confirmed parent, and boundary reports. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * These fields hold the values that signUp and link return in setUp; tests pass pair to as()
     * and to Cloud.pair to act as, and read back, the linked pair.
     */
    String child, parent, pair;

    @Before public void setUp() throws Exception {
        boot(); Keystore.install();
        child = signUp("child@example.com", false); parent = signUp("parent@example.com", true); pair = link(parent, child);
        // Both location permissions are granted on the application up front, so the service's
        // location calls in each test do not fail a permission check.
        shadowOf(app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    static Location fix(double lat, double lon, long time) {
        // Accuracy is always 10 m, which is why the screens are expected to read "±10 m" and
        // "Accuracy: 10.0 m". The caller sets the time, so a test can place a fix in the past or
        // the future relative to now.
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(10); l.setTime(time); return l;
    }

    /** The service the tab asked Android to start, started as Android would. */
    static LocationService service(Activity main) {
        // getNextStartedService consumes the oldest pending start request, so each call handles
        // exactly one start, and the assertion confirms that the tab asked for LocationService.
        Intent i = shadowOf(app()).getNextStartedService(); assertEquals(LocationService.class.getName(), i.getComponent().getClassName());
        // The service is built from the tab's own intent, so onStartCommand sees the extras the
        // tab set. idle then runs whatever work the start posted.
        LocationService s = Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1).get(); idle(); return s;
    }

    /**
     * Each call starts a new MainActivity, so tests call it again to render state that changed
     * after the last screen was built.
     */
    static Activity tab(String name) { Activity main = start(MainActivity.class); tap(main, name); return main; }

    /** The phone's geocoding provider, as the host plays it. */
    @Implements(Geocoder.class)
    public static class Provider {
        /**
         * getFromLocation ignores max and returns one UK address. Its line is "Westminster,
         * London" only when latitude is strictly between 51.4 and 51.6, so a fix at 51.50101
         * resolves to Westminster and any other latitude resolves to "Unknown".
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.UK); a.setAddressLine(0, lat > 51.4 && lat < 51.6 ? "Westminster, London" : "Unknown"); return List.of(a);
        }
    }

    /**
     * The Provider shadow applies to this test only.
     */
    @Config(shadows = Provider.class)
    @Test public void localCheckShowsTheFixAddressAndMap() throws Exception {
        prefs().edit().putString("role", "Child").commit();
        Activity main = tab("Location");
        tap(main, "Allow location"); press(-1);
        // The tab's permission request must use request code 11.
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        tap(main, "Start visible local location check"); press(-1);
        LocationService s = service(main);
        assertEquals("AZ Safety: local location check active", shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to listeners registered with the shadow LocationManager,
        // and idle lets their callbacks run before the tab is reopened.
        shadowOf(lm).simulateLocation(fix(51.50101, -0.12002, System.currentTimeMillis()));
        idle();
        main = tab("Location");
        assertTrue(screen(main).contains("51.50101, -0.12002\nAccuracy: ±10 m"));
        tap(main, "Look up last-known address"); press(-1);
        // The lookup finishes asynchronously, so the test polls the dialog text instead of
        // asserting once.
        until(() -> dialogText().contains("Provider estimate: Westminster, London"));
        press(-1);
        tap(main, "Open last fix in map app"); press(-1);
        // The map intent's geo URI carries the coordinates twice, once as the centre and once as
        // the query.
        assertEquals("geo:51.50101,-0.12002?q=51.50101,-0.12002", shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, "Stop location check / sharing");
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void sharingQueuesEncryptedFixesAndUploadsThem() throws Exception {
        as("Child", "child@example.com", pair);
        Activity main = tab("Location");
        tap(main, "Start visible sharing with confirmed parent"); press(-1);
        LocationService s = service(main);
        long t = System.currentTimeMillis() - 5000;
        // The fix is dated 5 s in the past and is handed straight to onLocationChanged. The upload
        // later must keep this exact millisecond time as "observed".
        s.onLocationChanged(fix(51.5, -0.12, t));
        String sealed = app().getSharedPreferences("locationQueue", Context.MODE_PRIVATE).getString("sealed", "");
        // The queue is non-empty, yet the latitude text does not appear in it, so the stored form
        // is not plain coordinates.
        assertFalse(sealed.isEmpty()); assertFalse(sealed.contains("51.5"));
        assertEquals(1, prefs().getInt("pendingLocations", 0));
        runWork("az-location-sync");
        List<DocumentSnapshot> reports = done(Cloud.pair(pair).collection("reports").get()).getDocuments();
        assertEquals(1, reports.size());
        assertEquals(51.5, reports.get(0).getDouble("lat"), 0);
        assertEquals(t, reports.get(0).getTimestamp("observed").toDate().getTime());
        main = tab("Settings");
        assertFalse(screen(main).contains("Last confirmed upload: never"));
        assertTrue(screen(main).contains("Pending encrypted locations: 0"));
        // After the upload, Settings showed 0 pending, so this second fix brings the count back to
        // 1. The count tracks fixes queued since the last upload.
        s.onLocationChanged(fix(51.6, -0.12, t + 1000));
        assertEquals(1, prefs().getInt("pendingLocations", 0));
        main = tab("Location"); tap(main, "Stop location check / sharing");
        // onDestroy is run on a separately built instance once the stop tap is done. Afterwards
        // the sealed queue must be empty and shareLocation must be false.
        Robolectric.buildService(LocationService.class).get().onDestroy();
        assertEquals("", app().getSharedPreferences("locationQueue", Context.MODE_PRIVATE).getString("sealed", ""));
        assertFalse(prefs().getBoolean("shareLocation", true));
    }

    static void fence(Activity main, String radius) {
        tap(main, "Review geofence configuration");
        // The four fields are label, latitude, longitude and radius. The centre is always 51.5,
        // -0.12, and only the radius changes between calls.
        field(0).setText("School"); field(1).setText("51.5"); field(2).setText("-0.12"); field(3).setText(radius); press(-1);
    }

    @Test public void boundaryCrossingsWhileSharingAreRecordedAndShown() throws Exception {
        String token = registerParentPush(pair);
        Activity main = tab("Location");
        // A 50 m radius is refused with a message that gives the 100–10000 m range; 500 m is
        // accepted on the next line.
        fence(main, "50");
        assertTrue(dialogText().contains("Enter valid coordinates, a label, and a radius100-10000meters."));
        fence(main, "500");
        assertTrue(dialogText().contains("Fence saved"));

        as("Child", "child@example.com", pair);
        main = tab("Location");
        tap(main, "Review child geofence consent"); press(-1);
        assertTrue(prefs().getBoolean("geofenceOptIn", false));
        tap(main, "Start visible sharing with confirmed parent"); press(-1);
        LocationService s = service(main);
        long now = System.currentTimeMillis();
        // Each row holds a latitude and a time offset in seconds from now. 51.52 lies about 0.02°
        // × 111 km ≈ 2.2 km north of the centre, well outside 500 m, so the path goes out, out,
        // in, in, out, out. That yields exactly one entry followed by one exit.
        double[][] path = {{51.52, -280}, {51.52, -215}, {51.5, -150}, {51.5, -85}, {51.52, -20}, {51.52, 45}};
        for (double[] p : path) { s.onLocationChanged(fix(p[0], -0.12, now + (long) p[1] * 1000)); idle(); }
        List<DocumentSnapshot> t = done(Cloud.pair(pair).collection("transitions").orderBy("observed").get()).getDocuments();
        assertEquals(2, t.size());
        assertEquals("entry", t.get(0).getString("kind")); assertEquals("exit", t.get(1).getString("kind"));
        runWork("az-push");
        List<java.util.Map<String, String>> pushed = com.google.firebase.messaging.FirebaseMessaging.take(token);
        assertEquals(2, pushed.size());
        assertEquals("geofence", pushed.get(0).get("kind")); assertEquals("geofence", pushed.get(1).get("kind"));
        // The push order is not fixed, so the pushed reportIds are compared with the transition
        // document ids as sets.
        assertEquals(java.util.Set.of(t.get(0).getId(), t.get(1).getId()), java.util.Set.of(pushed.get(0).get("reportId"), pushed.get(1).get("reportId")));

        as("Parent", "parent@example.com", pair);
        main = tab("Location");
        tap(main, "Review observed boundary reports");
        until(() -> dialogText().contains(" / entry\nAccuracy: 10.0 m"));
        assertTrue(dialogText().contains(" / exit"));
        press(-1);
        // After the parent widens the fence to 600 m, the child's next fix clears the geofence
        // opt-in and records the "Fence changed" status.
        fence(main, "600");
        as("Child", "child@example.com", pair);
        prefs().edit().putBoolean("shareLocation", true).commit();
        s.onLocationChanged(fix(51.5, -0.12, now + 50_000)); idle();
        assertFalse(prefs().getBoolean("geofenceOptIn", true));
        assertEquals("Fence changed. Review the new center and radius before enabling again.", prefs().getString("geofenceStatus", ""));
    }
}
