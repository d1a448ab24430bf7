/*
 * Sends one child SOS report for a confirmed pair as background work. It checks that the job still
 * matches the signed-in child, role, account generation and pair, and rejects requests outside a
 * time window. It then re-reads the pair document from the server, writes the report to the pair's
 * sos collection once, and asks RelayClient to deliver an event for it. Progress is stored as a
 * readable sosStatus string in the safety preferences, and the WorkManager result decides whether
 * the job is retried.
 */
package com.raldelor.safety;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SosWorker extends Worker {
    public SosWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    boolean current() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("safety", Context.MODE_PRIVATE);
        // True only when the job's uid equals Cloud.uid(), the stored role is Child, the stored
        // accountGeneration equals the job's generation and the job's pair equals the stored pair.
        // It is called again between network steps so that a sign-out or re-pair stops the job.
        return getInputData().getString("uid") != null && getInputData().getString("uid").equals(Cloud.uid()) && "Child".equals(preferences.getString("role", "")) && preferences.getLong("accountGeneration", 0L) == getInputData().getLong("generation", -1L) && getInputData().getString("pair") != null && getInputData().getString("pair").equals(preferences.getString("pair", ""));
    }

    @Override
    public Result doWork() {
        // A stale job ends as success so WorkManager does not retry it.
        if (!current()) return Result.success();
        Context appContext = getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences("safety", Context.MODE_PRIVATE);
        String pair = getInputData().getString("pair");
        String reportId = getInputData().getString("report");
        long requested = getInputData().getLong("requested", 0L);
        long watchdog = 240000L;
        // Requests older than four minutes (240000 ms), or stamped more than a minute ahead of the
        // device clock, are dropped with a failure and a call-instead status.
        if (System.currentTimeMillis() - requested > watchdog || requested > System.currentTimeMillis() + 60000L) {
            preferences.edit().putString("sosStatus", "SOS request expired without confirmed device receipt. Use a phone call.").apply();
            return Result.failure();
        }
        try {
            // Verify the server still authorises this child/pair.
            DocumentSnapshot link = Tasks.await(Cloud.pair(pair).get(Source.SERVER), 10L, TimeUnit.SECONDS);
            // The server copy must name this user as child and have active, parentOK and childOK
            // all true. A missing field counts as false.
            if (!current() || !link.exists() || !Cloud.uid().equals(link.getString("child")) || !Boolean.TRUE.equals(link.getBoolean("active")) || !Boolean.TRUE.equals(link.getBoolean("parentOK")) || !Boolean.TRUE.equals(link.getBoolean("childOK")))
                return Result.failure();
            DocumentReference ref = Cloud.pair(pair).collection("sos").document(reportId);
            DocumentSnapshot existing = Tasks.await(ref.get(Source.SERVER), 10L, TimeUnit.SECONDS);
            // The document id comes from the job input. A retry that finds the report already
            // written skips the write and goes straight to the relay step.
            if (!existing.exists()) {
                Map<String, Object> report = new HashMap<>();
                report.put("observed", new Timestamp(new Date(requested)));
                report.put("received", FieldValue.serverTimestamp());
                report.put("kind", "sos");
                boolean locationRequested = getInputData().getBoolean("includeLocation", false);
                if (locationRequested) {
                    long fixTime = getInputData().getLong("fixTime", 0L);
                    double lat = getInputData().getDouble("lat", Double.NaN);
                    double lon = getInputData().getDouble("lon", Double.NaN);
                    double accuracy = getInputData().getDouble("accuracy", -1);
                    // A shared fix must fall between 15 minutes before and 1 minute after the
                    // request: requested 1,000,000 ms allows fixTime from 100,000 to 1,060,000. It
                    // also needs lat/lon in range and a finite, non-negative accuracy. Otherwise
                    // the exception reaches the catch block and the run is retried.
                    if (fixTime < requested - 15L * 60000L || fixTime > requested + 60000L || !Double.isFinite(lat) || lat < -90 || lat > 90 || !Double.isFinite(lon) || lon < -180 || lon > 180 || !Double.isFinite(accuracy) || accuracy < 0)
                        throw new IllegalStateException("Invalid approved fix");
                    Map<String, Object> location = new HashMap<>();
                    location.put("observed", new Timestamp(new Date(fixTime)));
                    location.put("lat", lat);
                    location.put("lon", lon);
                    location.put("accuracy", accuracy);
                    report.put("location", location);
                } else {
                    report.put("location", null);
                }
                if (!current()) return Result.success();
                Tasks.await(ref.set(report), 10L, TimeUnit.SECONDS);
            }
            if (!current()) return Result.success();
            JSONObject relay = RelayClient.event(appContext, pair, reportId);
            if (!current()) return Result.success();
            boolean relayAccepted = relay.optBoolean("accepted", false);
            boolean confirmed = relay.optBoolean("delivered", false);
            preferences.edit().putString("sosStatus", confirmed ? "Parent device receipt confirmed, not a human read. Call if urgent." : relayAccepted ? "Push service accepted submission, parent receipt not confirmed. Call if urgent." : "Alert not confirmed. Use a phone call.").apply();
            // Only relay acceptance ends the job as success. getRunAttemptCount starts at 0, so
            // runs 0 to 2 retry and the fourth run fails, unless the four-minute window closes
            // first.
            return relayAccepted ? Result.success() : getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        } catch (Exception failure) {
            if (current()) preferences.edit().putString("sosStatus", "SOS delivery not confirmed. Use a phone call now.").apply();
            return current() && getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
