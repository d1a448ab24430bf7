/*
 * Covers offline map import. One test opens the map from the parent's Location tab, answers the
 * document picker (request code 55) with a 70,000-byte file that has a Mapsforge-style header, and
 * expects a refusal and an empty "verified-maps" directory. The other calls
 * OfflineMapPack.importPack directly with small buffers and checks the exact refusal message for
 * each case, plus that no file, partial or complete, stays behind. region is checked to need both
 * the size and the hash of one pack.
 */
package com.raldelor.safety;

import static com.raldelor.safety.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The parent's offline map: the picker, and the exact-pack import rules on small files. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void setUp() throws Exception { boot(); }

    /**
     * Returns a zero-filled array of the given size with the header's ASCII bytes at the start;
     * the header must not be longer than size.
     */
    static byte[] map(String header, int size) { byte[] b = new byte[size]; byte[] h = header.getBytes(StandardCharsets.US_ASCII); System.arraycopy(h, 0, b, 0, h.length); return b; }

    @Test public void pickerOpensAndAnUnverifiedFileIsRefused() throws Exception {
        String child = signUp("child@example.com", false), parent = signUp("parent@example.com", true);
        as("Parent", "parent@example.com", link(parent, child));
        Activity main = start(MainActivity.class);
        tap(main, "Location"); tap(main, "Review offline in-app map"); press(-1);
        Activity offline = next(main);
        ShadowActivity.IntentForResult pick = shadowOf(offline).getNextStartedActivityForResult();
        while (pick.requestCode != 55) pick = shadowOf(offline).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri chosen = Uri.parse("content://documents/india.map");
        shadowOf(app().getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(map("mapsforge binary OSM", 70_000)));
        shadowOf(offline).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        until(() -> screen(offline).contains("Map import not confirmed."));
        assertEquals(0, new File(app().getFilesDir(), "verified-maps").list().length);
    }

    static void refused(InputStream in, File dir, java.util.function.BooleanSupplier ok, String why) {
        try { OfflineMapPack.importPack(in, dir, ok); fail("Imported"); }
        catch (IOException e) { assertEquals(why, e.getMessage()); }
        // dir.list() is null when the directory does not exist, and that counts as empty; either
        // way a refused import must leave no files.
        assertArrayEquals(new String[0], dir.list() == null ? new String[0] : dir.list());
    }

    @Test public void onlyTheExactPackIsImportedAndNothingPartialStays() throws Exception {
        File dir = folder.newFolder("maps");
        // The cases, in order: the session supplier returns false; the header is wrong; the header
        // is right but the file is not an exact known pack; the session ends partway through.
        refused(new ByteArrayInputStream(map("mapsforge binary OSM", 100)), dir, () -> false, "Import not authorized by current map session");
        refused(new ByteArrayInputStream(map("not a mapsforge file", 100_000)), dir, () -> true, "Not a Mapsforge map");
        refused(new ByteArrayInputStream(map("mapsforge binary OSM", 100_000)), dir, () -> true, "Not an exact verified July2026Central/Western map pack");
        AtomicInteger checks = new AtomicInteger();
        // incrementAndGet gives 1 and then 2, both below 3, so the first two session checks pass
        // and the third returns false, which ends the import partway with "Map session ended".
        refused(new ByteArrayInputStream(map("mapsforge binary OSM", 200_000)), dir, () -> checks.incrementAndGet() < 3, "Map session ended");
        assertEquals("Western India (Mumbai)", OfflineMapPack.region(OfflineMapPack.WESTERN_BYTES, OfflineMapPack.WESTERN_SHA256));
        // A pack's byte count paired with the other pack's hash, or a size one byte off, matches
        // no region.
        assertNull(OfflineMapPack.region(OfflineMapPack.WESTERN_BYTES, OfflineMapPack.CENTRAL_SHA256));
        assertNull(OfflineMapPack.region(OfflineMapPack.CENTRAL_BYTES + 1, OfflineMapPack.CENTRAL_SHA256));
    }
}
