package com.raldelor.safety;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launched as the host would, with the stand-in servers running; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Host.boot();
        String screen = Host.screen(Host.start(MainActivity.class));
        System.out.println("=== AZ Safety: MainActivity ===\n" + screen.replaceAll("(?m)^(Generate QR - Parent|Scan QR - Child)$", "[$1]"));
        assertTrue(screen.contains("One app. Two roles."));
    }
}
