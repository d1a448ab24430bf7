/*
 * Checks the screens reached from Welcome and Home: choosing a role, switching it in Settings,
 * deleting local data, the parent's family overview built from each link's current status, and the
 * parent's list of location reports with map and address actions. Role and selected link live in
 * the shared prefs, so tests set them before starting MainActivity and read them back afterward,
 * while cloud data is written straight into each link's collections. status is also used by
 * AlertsTest to seed a link's current status with a chosen received age.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Welcome, Home, the parent's views of a linked child, and role changes. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Only the backend is reset; each test creates whatever accounts and links it needs.
     */
    @Before public void setUp() throws Exception { boot(); }

    @Test public void welcomeRoleChoiceOpensHome() throws Exception {
        Activity main = start(MainActivity.class);
        tap(main, "Generate QR - Parent");
        assertTrue(screen(main).contains("Parent / Home"));
        assertTrue(screen(main).contains("Your family"));
        assertTrue(screen(main).contains("Settings"));
        // Generating a parent QR both opens the parent home and saves the role.
        assertEquals("Parent", prefs().getString("role", ""));
        main = start(MainActivity.class);
        tap(main, "Settings"); tap(main, "Switch role");
        assertTrue(screen(main).contains("Child / Home"));
        // Switching role from Settings flips the home to the child view.
        assertTrue(screen(main).contains("You are in control"));
        // With prefs cleared the app starts again at Welcome.
        prefs().edit().clear().commit();
        main = start(MainActivity.class);
        tap(main, "Scan QR - Child");
        assertTrue(screen(main).contains("Child / Home"));
        // Scanning opens the child home and shows the camera explanation dialog.
        assertTrue(dialogText().contains("The camera is used only to scan a pairing QR."));
    }

    @Test public void deleteLocalDataResetsToWelcomeSignedOut() throws Exception {
        signUp("child@example.com", false);
        // Seeds a selected link and a generation of 4 so the reset can be checked against both.
        prefs().edit().putString("role", "Child").putString("pair", "x").putLong("accountGeneration", 4).commit();
        Activity main = start(MainActivity.class);
        tap(main, "Settings"); tap(main, "Delete local data & reset role"); press(-1);
        assertTrue(screen(main).contains("One app. Two roles."));
        assertEquals("", Cloud.uid());
        assertEquals(5, prefs().getLong("accountGeneration", 0));
        // The reset signs out, raises the generation from 4 to 5 and drops the selected link.
        assertFalse(prefs().contains("pair"));
    }

    /**
     * Writes the link's status/current document observed now and received receivedAgo milliseconds
     * ago, with precise location permission, usage allowed and battery at 80.
     */
    static void status(String pair, long receivedAgo) throws Exception {
        Map<String, Object> s = new HashMap<>();
        s.put("observed", Timestamp.now()); s.put("received", new Timestamp(new Date(System.currentTimeMillis() - receivedAgo)));
        s.put("locationPermission", "precise"); s.put("usageAllowed", true); s.put("battery", 80);
        done(Cloud.pair(pair).collection("status").document("current").set(s));
    }

    @Test public void familyOverviewListsEachLinkWithItsLastStatus() throws Exception {
        String child = signUp("child@example.com", false), parent = signUp("parent@example.com", true);
        // Two separate links between the same parent and child, so the overview must list two
        // records.
        String recent = link(parent, child), silent = link(parent, child);
        // 60000 ms is within and 7200000 ms beyond the 90-minute window named in the overview.
        status(recent, 60_000); status(silent, 2 * 3600_000);
        prefs().edit().putString("role", "Parent").commit();
        Activity main = start(MainActivity.class);
        tap(main, "Review all linked children");
        // The overview opens in its own activity, so next() builds what MainActivity started.
        String family = screen(next(main));
        assertTrue(family.contains("2 link records loaded. End of server page sequence."));
        // A link is labelled by the first eight characters of its id.
        assertTrue(family.contains("Link " + recent.substring(0, 8) + " / both approvals recorded"));
        assertTrue(family.contains("Status received recently, not current online proof"));
        assertTrue(family.contains("Device not reporting within 90 minutes"));
        assertTrue(family.contains("Battery at report: 80%"));
    }

    @Test public void parentReportsListFixesNewestFirstWithLookupAndMap() throws Exception {
        String child = signUp("child@example.com", false), parent = signUp("parent@example.com", true);
        String pair = link(parent, child);
        for (int i = 0; i < 3; i++) {
            Map<String, Object> r = new HashMap<>();
            // Reports are observed 3, 2 and 1 minutes ago at latitudes 51.5, 52.5 and 53.5, with
            // battery 50, 51 and 52.
            r.put("observed", new Timestamp(new Date(System.currentTimeMillis() - (3 - i) * 60_000L))); r.put("lat", 51.5 + i); r.put("lon", -0.12);
            r.put("accuracy", 10.0); r.put("battery", 50 + i); r.put("kind", "location");
            done(Cloud.pair(pair).collection("reports").add(r));
        }
        prefs().edit().putString("role", "Parent").putString("pair", pair).commit();
        Activity main = start(MainActivity.class);
        tap(main, "View confirmed child location reports");
        Activity reports = next(main);
        String shown = screen(reports);
        // Newest first: the latest fix, 53.5, must appear before 52.5.
        assertTrue(shown.indexOf("53.5, -0.12") < shown.indexOf("52.5, -0.12"));
        assertTrue(shown.contains("Last received fix"));
        // The last fix is the newest, so its battery is 52.
        assertTrue(shown.contains("Battery at fix: 52%"));
        tap(reports, "Open last fix in a map"); press(-1);
        Intent map = shadowOf(reports).getNextStartedActivity();
        // The map intent uses the newest fix both as the geo point and as the query.
        assertEquals("geo:53.5,-0.12?q=53.5,-0.12", map.getDataString());
        tap(reports, "Look up last-known address"); press(-1);
        // The address lookup finishes off the main thread, so the test polls for its dialog.
        until(() -> dialogText().contains("Last-known address estimate"));
    }
}
