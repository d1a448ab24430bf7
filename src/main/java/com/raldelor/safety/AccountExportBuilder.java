/*
 * Writes an AES-GCM encrypted JSON export of every pair link where the user is parent or child,
 * with each approved link's time-limited subcollections. build() first pages through server
 * queries for both roles, then streams JSON through a CipherOutputStream, re-reading the link
 * before every page so a revoked link or changed retention aborts the export. Every network step
 * runs through check(), which fails once the Guard reports the session is stale or 20 minutes have
 * passed. After the file is closed, recheck() confirms each exported link's retention again; every
 * failure is an IOException, never a partial success.
 */
package com.raldelor.safety;

import android.util.JsonWriter;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Streams bounded, paged, AES-GCM-encrypted JSON of the links and records the user can access. */
final class AccountExportBuilder {
    /**
     * started serves as the 20-minute budget origin and is also written as exportStartedAtMs.
     */
    final String uid; final Guard guard; final long started = System.currentTimeMillis();
    /**
     * Keyed by document id, so a link found under both roles is kept once and in enumeration
     * order.
     */
    final LinkedHashMap<String, DocumentSnapshot> pairs = new LinkedHashMap<>();
    /**
     * Links whose history was exported, mapped to the retention days used, for the final recheck.
     */
    final LinkedHashMap<String, Long> retained = new LinkedHashMap<>();

    interface Guard { boolean current(); }

    AccountExportBuilder(String uid, Guard guard) { this.uid = uid; this.guard = guard; }

    void check() throws IOException {
        if (!guard.current() || System.currentTimeMillis() - started > 20 * 60_000L)
            throw new IOException("Session changed or export time budget exceeded");
    }

    DocumentSnapshot link(String id) throws Exception {
        check();
        // Reads from the server, not the cache, with a 20-second timeout, and throws if the user
        // is no longer parent or child.
        DocumentSnapshot s = Tasks.await(Cloud.pair(id).get(Source.SERVER), 20, TimeUnit.SECONDS); check();
        if (!s.exists() || !(uid.equals(s.getString("parent")) || uid.equals(s.getString("child"))))
            throw new IOException("Link no longer accessible"); return s;
    }

    /**
     * A missing flag counts as false; history is only exported when all three flags are true and a
     * child is set.
     */
    boolean ready(DocumentSnapshot s) { return Boolean.TRUE.equals(s.getBoolean("active")) &&
            Boolean.TRUE.equals(s.getBoolean("parentOK")) && Boolean.TRUE.equals(s.getBoolean("childOK")) &&
            s.getString("child") != null && !s.getString("child").isEmpty(); }

    /**
     * Pages of 100 ordered by document id; for 250 links the pages are 100, 100 and 50, and the
     * short page ends the loop. A full last page costs one more query that may return nothing.
     */
    void enumerate() throws Exception { for (String field : new String[]{"parent", "child"}) {
        DocumentSnapshot cursor = null;
        do { check(); Query q = Cloud.db().collection("pairs").whereEqualTo(field, uid)
                .orderBy(FieldPath.documentId()).limit(100);
            if (cursor != null) q = q.startAfter(cursor);
            QuerySnapshot page = Tasks.await(q.get(Source.SERVER), 20, TimeUnit.SECONDS); check();
            for (DocumentSnapshot d : page) { pairs.put(d.getId(), d);
                // More than 1000 distinct links aborts the whole export.
                if (pairs.size() > 1000) throw new IOException("Link export budget exceeded; no partial success"); }
            cursor = page.size() < 100 ? null : page.getDocuments().get(page.size() - 1); } while (cursor != null);
    } }

    void recheck() throws Exception {
        for (Map.Entry<String, Long> e : retained.entrySet()) {
            // Any link that lost readiness or whose retention differs from the exported value
            // fails the export.
            DocumentSnapshot s = link(e.getKey()); if (!ready(s) || !e.getValue().equals(s.getLong("retentionDays")))
                throw new IOException("Link/retention changed");
        }
    }

    void build(File output, SecretKey key, byte[] iv) throws Exception {
        enumerate(); Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag; the caller must supply an iv not reused with this key.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Closing the writer closes the cipher stream, which finishes GCM and appends the tag
        // before the final size check.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new CipherOutputStream(
                new FileOutputStream(output), cipher), StandardCharsets.UTF_8))) {
            writer.beginObject(); writer.name("format").value("az-safety-accessible-account-export-v2");
            writer.name("exportStartedAtMs").value(started); writer.name("completeAccountExport").value(false);
            writer.name("scope").value("Every enumerated client-accessible link and retained collection, not privileged routing tokens, rate limits, audit records or deleted/expired data. Not an atomic snapshot. Transient screen-session signaling is intentionally excluded.");
            writer.name("links").beginArray();
            for (String id : pairs.keySet()) {
                check(); DocumentSnapshot pair = link(id); writer.beginObject(); writer.name("recordId").value(id);
                writer.name("link"); value(writer, pair.getData());
                if (!ready(pair)) { writer.name("historyAccess").value(
                        "Not queried: link revoked or not both approved. No claim that inaccessible history was deleted.");
                    writer.endObject(); continue; }
                // Retention outside 1 to 90 days aborts rather than exporting an unbounded window.
                Long days = pair.getLong("retentionDays"); if (days == null || days < 1 || days > 90)
                    throw new IOException("Invalid retention"); retained.put(id, days);
                // With 30 days, cutoff is now minus 2,592,000,000 ms plus 60,000 ms, so the window
                // is one minute shorter than the retention period.
                long cutoff = System.currentTimeMillis() - days * 86_400_000L + 60_000L;
                for (String collection : new String[]{"reports", "activity", "sos", "transitions", "status", "geofences"}) {
                    writer.name(collection).beginArray();
                    if ("status".equals(collection)) {
                        // Status is a single document named current, not a paged collection.
                        check(); DocumentSnapshot status = Tasks.await(Cloud.pair(id).collection(collection).document("current")
                                .get(Source.SERVER), 20, TimeUnit.SECONDS); check();
                        if (status.exists()) { writer.beginObject(); writer.name("recordId").value(status.getId()); writer.name("data"); value(writer, status.getData()); writer.endObject(); }
                    } else {
                        // Geofences are exported without a time filter; the rest are filtered and
                        // ordered by observed, with document id as tiebreak so the cursors page
                        // stably.
                        Query q = Cloud.pair(id).collection(collection); if (!"geofences".equals(collection))
                            q = q.whereGreaterThanOrEqualTo("observed", new Timestamp(new Date(cutoff)))
                                    .orderBy("observed"); q = q.orderBy(FieldPath.documentId());
                        DocumentSnapshot cursor = null;
                        do { check(); DocumentSnapshot current = link(id); if (!ready(current) || !days.equals(current.getLong("retentionDays")))
                                throw new IOException("Link changed during export");
                            Query page = cursor == null ? q : q.startAfter(cursor);
                            QuerySnapshot docs = Tasks.await(page.limit(100).get(Source.SERVER), 20, TimeUnit.SECONDS); check();
                            for (DocumentSnapshot d : docs) { writer.beginObject(); writer.name("recordId").value(d.getId()); writer.name("data"); value(writer, new HashMap<>(d.getData())); writer.endObject(); }
                            // Flushed so the file size reflects written data; 100 MiB is
                            // 104,857,600 bytes.
                            writer.flush(); if (output.length() > 100 * 1024 * 1024) throw new IOException("Private export size budget exceeded");
                            cursor = docs.size() < 100 ? null : docs.getDocuments().get(docs.size() - 1); } while (cursor != null);
                    } writer.endArray(); }
                writer.name("collectionsPagedToEnd").value(true); writer.endObject(); }
            writer.endArray(); writer.name("accessibleLinkCount").value(pairs.size());
            writer.name("consistency").value("Non-atomic server reads; concurrent new records or links may be absent. Current links and retention are rechecked before delivery. No complete-account or point-in-time guarantee.");
            writer.endObject();
        }
        // Checked again after close, when the GCM tag has been written.
        if (output.length() > 100 * 1024 * 1024) throw new IOException("Export size exceeded"); check(); recheck();
    }

    /**
     * Timestamps and Dates become epoch milliseconds, maps and lists recurse, map keys pass
     * through String.valueOf, and any other type becomes a placeholder string.
     */
    static void value(JsonWriter w, Object value) throws IOException {
        if (value == null) w.nullValue();
        else if (value instanceof Timestamp) w.value(((Timestamp) value).toDate().getTime());
        else if (value instanceof Date) w.value(((Date) value).getTime());
        else if (value instanceof Map) { w.beginObject(); for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) { w.name(String.valueOf(e.getKey())); value(w, e.getValue()); } w.endObject(); }
        else if (value instanceof List) { w.beginArray(); for (Object o : (List<?>) value) value(w, o); w.endArray(); }
        else if (value instanceof Number) w.value((Number) value); else if (value instanceof Boolean) w.value(((Boolean) value).booleanValue());
        else if (value instanceof String) w.value((String) value); else w.value("unsupported value omitted");
    }
}
