/*
 * Checks that PkTestActivity has its own launcher entry labelled "AZ Safety passkey TEST", then
 * creates a passkey and signs in with it through the Phone shadow. The id logged at creation must
 * reappear in the sign-in line. setUp empties Phone's static passkeys and resets the cancel flag,
 * because that state outlives each test.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The passkey probe, its own launcher entry, against its test server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class ProbeTest {
    @Before public void setUp() throws Exception { boot(); Phone.passkeys.clear(); Phone.userCancels = false; }

    @Test public void probeCreatesAndSignsInWithATestPasskey() throws Exception {
        boolean listed = false;
        // The launcher query is limited to this package, and a match needs both the class name and
        // the label.
        for (ResolveInfo r : app().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()), 0))
            listed |= r.activityInfo.name.equals(PkTestActivity.class.getName()) && "AZ Safety passkey TEST".equals(r.loadLabel(app().getPackageManager()).toString());
        assertTrue(listed);
        Activity probe = start(PkTestActivity.class);
        tap(probe, "1. Create test passkey");
        until(() -> screen(probe).contains("CREATE OK. server accepted it. test id "));
        tap(probe, "2. Sign in with passkey");
        until(() -> screen(probe).contains("SIGN-IN OK. test id "));
        String log = screen(probe);
        // The id is the text after the first "test id " (8 characters) up to the end of that line,
        // which is the CREATE line because it comes first.
        String created = log.substring(log.indexOf("test id ") + 8).split("\n")[0];
        assertTrue(log.contains("SIGN-IN OK. test id " + created));
    }
}
