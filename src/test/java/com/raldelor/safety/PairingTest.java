/*
 * Covers pairing end to end under Robolectric. A parent generates a QR code; the child's scanner
 * receives synthetic NV21 preview frames drawn from that bitmap, claims the offer, and both sides
 * confirm; the parent then selects the child, sets retention and unlinks. Further tests feed
 * expired, too-distant and token-mismatched offers before a valid one, and check that 26 links
 * page in at 25 per page. frame rasterises any dark-module function into the preview, show replays
 * it at small rotations, and scan encodes text with ZXing first.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before public void setUp() throws Exception { boot(); shadowOf(app()).grantPermissions("android.permission.CAMERA"); }

    /**
     * The camera's frame as NV21: the luminance of the image, scaled into the preview and turned by
     * the given degrees about its centre, then neutral chroma. The phone's camera previews at
     * 1280x720, so no QR module shrinks below a few pixels.
     */
    static byte[] frame(Camera camera, java.util.function.IntBinaryOperator dark, int side, int degrees) {
        // The preview size is set to 1280x720 and read back. n, the smaller side (720), is the
        // square that is drawn, in the top-left corner; the rest of the luma stays white.
        Camera.Parameters p = camera.getParameters(); p.setPreviewSize(1280, 720); camera.setParameters(p);
        Camera.Size s = camera.getParameters().getPreviewSize(); int n = Math.min(s.width, s.height);
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees)), c = n / 2.0;
        // An NV21 buffer holds width×height luma bytes followed by half as many interleaved chroma
        // bytes: 1280×720×3/2 = 1,382,400. Everything starts at 255, which is white.
        byte[] f = new byte[s.width * s.height * 3 / 2]; java.util.Arrays.fill(f, (byte) 255);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = x + 0.5 - c, dy = y + 0.5 - c;
            // The pixel centre is rotated about c and then scaled from n to side. For example, at
            // 0° with side 700, x = 719 gives dx = 359.5 and u = floor(719.5×700/720) = 699, the
            // last image column.
            int u = (int) Math.floor((cos * dx + sin * dy + c) * side / n), v = (int) Math.floor((cos * dy - sin * dx + c) * side / n);
            // Only dark modules that fall inside the image set luma to 0; points that rotate out
            // of range stay white.
            if (u >= 0 && v >= 0 && u < side && v < side && dark.applyAsInt(u, v) != 0) f[y * s.width + x] = 0;
        }
        // 128 is neutral chroma, so the frame decodes as greyscale.
        for (int i = s.width * s.height; i < f.length; i++) f[i] = (byte) 128;
        return f;
    }

    /**
     * A hand-held camera shows the image: the same QR turned a little from one frame to the next,
     * until the scanner reacts (it released its camera or changed its status text).
     */
    static Activity show(Activity scanner, java.util.function.IntBinaryOperator dark, int side) throws Exception {
        QrScanActivity s = (QrScanActivity) scanner; Camera camera = s.camera; String before = s.status.getText().toString();
        // Up to six frames are sent at slightly different angles. The loop stops as soon as the
        // scanner drops its camera or its status text no longer matches the text captured before
        // the first frame.
        for (int degrees : new int[]{0, 2, -3, 5, -7, 9}) {
            shadowOf(camera).invokePreviewCallback(frame(camera, dark, side, degrees)); idle();
            if (s.camera == null || !before.equals(s.status.getText().toString())) break;
        }
        return scanner;
    }

    /** The child's camera sees the given text as a QR code. */
    static Activity scan(Activity scanner, String text) throws Exception {
        // A 720×720 matrix matches n, so at 0° each preview pixel samples one matrix cell.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 720, 720);
        return show(scanner, (x, y) -> m.get(x, y) ? 1 : 0, 720);
    }

    static Activity scanner() throws Exception { Activity home = start(MainActivity.class); tap(home, "Scan pairing QR"); return next(home); }

    @Test public void parentAndChildPairThenManageTheLink() throws Exception {
        signUp("child@example.com", false);
        String parent = signUp("parent@example.com", true);
        prefs().edit().putString("role", "Parent").commit();
        Activity home = start(MainActivity.class);
        tap(home, "Pairing and linked devices");
        Activity offer = next(home);
        tap(offer, "Generate 3-minute pairing QR");
        assertTrue(screen(offer).contains("QR expires in about 3 minutes"));
        List<View> all = new ArrayList<>(); views(offer.getWindow().getDecorView(), all);
        // The bitmap of the last ImageView found is used as the QR. shown copies it so that the
        // lambda below can capture it.
        Bitmap qr = null; for (View v : all) if (v instanceof ImageView) qr = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        Bitmap shown = qr;
        tap(offer, "Confirm this pairing on parent"); press(-1);

        as("Child", "child@example.com", "");
        Activity scanner = scanner();
        // The bitmap is sampled over 700×700 pixels and stretched onto the 720-pixel preview
        // square.
        show(scanner, (x, y) -> shown.getPixel(x, y) == android.graphics.Color.BLACK ? 1 : 0, 700);
        assertTrue(scanner.isFinishing());
        Activity claim = next(scanner);
        String id = claim.getIntent().getStringExtra("id");
        tap(claim, "Request pairing as this child"); press(-1);
        tap(claim, "Confirm this pairing on child"); press(-1);
        assertEquals(id, prefs().getString("pair", ""));
        assertTrue(screen(claim).contains("Both approvals recorded"));

        as("Parent", "parent@example.com", "");
        home = start(MainActivity.class);
        tap(home, "Pairing and linked devices");
        Activity list = next(home);
        // A link's label uses the first six characters of the pair id and the claim state.
        tap(list, "Open link · " + id.substring(0, 6) + " · child claimed");
        Activity manage = next(list);
        tap(manage, "Select this child for reports");
        assertEquals(id, prefs().getString("pair", ""));
        // Building PairActivity with the id extra opens the management screen for that link
        // directly.
        manage = org.robolectric.Robolectric.buildActivity(PairActivity.class, new android.content.Intent().putExtra("id", id)).setup().get(); idle();
        tap(manage, "Retention: 7 days");
        // 91 is refused with the 1–90 message. 30 is then stored as a Long in retentionDays.
        field(0).setText("91"); press(-1);
        assertTrue(screen(manage).contains("Enter 1 through 90."));
        tap(manage, "Retention: 7 days");
        field(0).setText("30"); press(-1);
        DocumentSnapshot link = done(Cloud.pair(id).get());
        assertEquals(Long.valueOf(30), link.getLong("retentionDays"));
        assertEquals(parent, link.getString("parent"));
        tap(manage, "Unlink and stop sharing"); press(-1);
        assertEquals(Boolean.FALSE, done(Cloud.pair(id).get()).getBoolean("active"));
        assertEquals("", prefs().getString("pair", ""));
    }

    @Test public void expiredOrTamperedQrOpensNothing() throws Exception {
        signUp("child@example.com", false); prefs().edit().putString("role", "Child").commit();
        String id = Cloud.capability(); long now = System.currentTimeMillis();
        JSONObject offer = new JSONObject().put("type", "az-safety-pair-v1").put("offerId", id).put("token", id);
        // Each bad offer is a copy made through toString, so the base offer stays without
        // expiresAt. The three cases: expired 1 s ago; expiring 10 minutes ahead; and a token that
        // differs from offerId even though the expiry, 1 minute ahead, is fine.
        for (JSONObject bad : new JSONObject[]{new JSONObject(offer.toString()).put("expiresAt", now - 1000),
                new JSONObject(offer.toString()).put("expiresAt", now + 600_000), new JSONObject(offer.toString()).put("token", Cloud.capability()).put("expiresAt", now + 60_000)}) {
            Activity scanner = scan(scanner(), bad.toString());
            assertFalse(scanner.isFinishing());
            assertNull(shadowOf(scanner).getNextStartedActivity());
            assertTrue(screen(scanner).contains("not a valid, unexpired AZ Safety pairing QR"));
        }
        // put changes the base offer, giving it a valid expiry one minute ahead.
        Activity scanner = scan(scanner(), offer.put("expiresAt", now + 60_000).toString());
        assertEquals(id, shadowOf(scanner).getNextStartedActivity().getStringExtra("id"));
    }

    @Test public void linkedDevicesListPageByPage() throws Exception {
        String parent = signUp("parent@example.com", true);
        // With 26 links, the first page offers to load more, and one tap reaches the end.
        // Splitting on the label yields one more piece than there are labels, hence the -1.
        for (int i = 0; i < 26; i++) link(parent, "");
        prefs().edit().putString("role", "Parent").commit();
        Activity pairing = start(PairActivity.class);
        assertTrue(screen(pairing).contains("Load next25 links"));
        tap(pairing, "Load next25 links");
        assertTrue(screen(pairing).contains("Reached end of returned links (26)"));
        assertEquals(26, screen(pairing).split("Open link · ").length - 1);
    }
}
