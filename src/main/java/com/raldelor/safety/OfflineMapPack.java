/*
 * Copies a user-chosen map file into private storage and accepts it only if its exact byte count
 * and SHA-256 match one of the listed packs. The stream is copied to a temporary file while being
 * hashed, with a size cap, a Mapsforge header check and repeated authorization checks. Only a
 * fully verified file is atomically renamed to its hash name; every failure deletes the partial
 * file.
 */
package com.raldelor.safety;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Exact-file import policy: public-data Central/Western July 2026 packs only. */
public final class OfflineMapPack {
    public static final long CENTRAL_BYTES = 331_095_995L;
    public static final long WESTERN_BYTES = 213_018_151L;
    /**
     * The cap equals the largest accepted pack, so a longer stream is rejected before it is all
     * written.
     */
    public static final long MAX_BYTES = CENTRAL_BYTES;
    public static final String CENTRAL_SHA256 =
        "413bfc1f0afaee59d2f267f53f98c40d5ea9b27392a209547adfa84b74245a69";
    public static final String WESTERN_SHA256 =
        "cab1ad0dd7628e84ebebbd7ecc8262c7ff40f2e51a6a8d15493516ba3ee9131c";
    private static final long LEGACY_CENTRAL_BYTES = 328_596_867L;
    private static final String LEGACY_CENTRAL_SHA256 =
        "29d2bf888e46c1c1c69f60c6780efe838dd2fc41668d0c19610fa695b8788f08";
    private OfflineMapPack() {}
    public static final class Result {
        public final File file; public final String region; public final String sha256; public final long bytes;
        Result(File f, String r, String s, long b) { file = f; region = r; sha256 = s; bytes = b; }
    }
    /**
     * x & 255 prevents sign extension, so byte -1 becomes "ff" rather than a longer string; the
     * output is lower-case to match the constants.
     */
    private static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 255)); return b.toString(); }
    /**
     * Size and hash must both match one pair; two different pairs map to the Central label.
     * Returns null otherwise.
     */
    public static String region(long bytes, String sha) {
        if (bytes == CENTRAL_BYTES && CENTRAL_SHA256.equals(sha))
            return "Central India (Lucknow)";
        if (bytes == LEGACY_CENTRAL_BYTES && LEGACY_CENTRAL_SHA256.equals(sha))
            return "Central India (Lucknow)";
        if (bytes == WESTERN_BYTES && WESTERN_SHA256.equals(sha))
            return "Western India (Mumbai)";
        return null;
    }

    public static Result importPack(InputStream input, File directory, BooleanSupplier authorized) throws IOException {
        if (input == null || directory == null || authorized == null || !authorized.getAsBoolean())
            throw new IOException("Import not authorized by current map session");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Private map storage unavailable");
        // Requires free space of the Western pack size plus a fixed margin before anything is
        // written.
        if (directory.getUsableSpace() < WESTERN_BYTES + 134_855_060L)
            throw new IOException("Need at least 348 MB free private storage for this import");
        // The temporary file is created in the target directory so that the later ATOMIC_MOVE
        // stays on one filesystem.
        File temporary = File.createTempFile("map-import-", ".partial", directory);
        boolean complete = false;
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA256 unavailable", e);
            }
            long total = 0; byte[] buffer = new byte[65536]; byte[] prefix = new byte[20]; int prefixLength = 0;
            try (InputStream source = input; FileOutputStream output = new FileOutputStream(temporary)) {
                for (int n; (n = source.read(buffer)) != -1;) {
                    if (!authorized.getAsBoolean()) throw new IOException("Map session ended");
                    if (n == 0) continue;
                    // Written as n > MAX_BYTES - total so that the check cannot overflow.
                    if (n > MAX_BYTES - total) throw new IOException("Map exceeds supported pack size");
                    // The 20-byte header can arrive over several reads and is checked once it is
                    // complete; a shorter file is never checked here, but it then fails the size
                    // and hash match.
                    if (prefixLength < prefix.length) {
                        int copy = Math.min(n, prefix.length - prefixLength);
                        System.arraycopy(buffer, 0, prefix, prefixLength, copy);
                        prefixLength += copy;
                        if (prefixLength == prefix.length &&
                            !new String(prefix, StandardCharsets.US_ASCII).equals("mapsforge binary OSM"))
                            throw new IOException("Not a Mapsforge map");
                    }
                    digest.update(buffer, 0, n); output.write(buffer, 0, n); total += n;
                }
                // Flushed to disk before the rename, so the renamed file holds all of its bytes.
                output.getFD().sync();
            }
            String sha = hex(digest.digest()); String region = region(total, sha);
            if (region == null || !authorized.getAsBoolean())
                throw new IOException("Not an exact verified July2026Central/Western map pack");
            // Named by hash, so importing the same pack again replaces the earlier copy instead of
            // adding one.
            File target = new File(directory, sha + ".map");
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            complete = true;
            return new Result(target, region, sha, total);
        } finally {
            // Runs on every failure path, including a lost authorization or a rejected hash.
            if (!complete) temporary.delete();
        }
    }
}
