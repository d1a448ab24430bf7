/*
 * Daily child-side job that uploads usage snapshots to the pair link. current() checks uid, pair,
 * Child role, automatic usage opt-in and account generation against the queued input. The link is
 * read from the server and must name this child and be active with both consent flags. Then the 1,
 * 7 and 30-day snapshots are added to "activity", and lastAutomaticUsageSync is stored. current()
 * is rerun between steps so an account change stops the uploads midway.
 */
package com.raldelor.safety;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The daily job AutomaticUsage schedules: 1, 7 and 30 day snapshots uploaded to "activity". */
public final class UsageReportWorker extends Worker {
    public UsageReportWorker(Context c, WorkerParameters p) { super(c, p); }

    boolean current() {
        SharedPreferences s = getApplicationContext().getSharedPreferences("safety", Context.MODE_PRIVATE);
        String u = getInputData().getString("uid"), p = getInputData().getString("pair");
        return u != null && !u.isEmpty() && u.equals(Cloud.uid()) && p != null && p.equals(s.getString("pair", ""))
                && "Child".equals(s.getString("role", "")) && s.getBoolean("automaticUsageOptIn", false)
                && s.getLong("accountGeneration", 0) == getInputData().getLong("generation", -1);
    }

    @Override public Result doWork() {
        // A stale session ends as success, so nothing is retried.
        if (!current()) return Result.success();
        Context c = getApplicationContext();
        try {
            DocumentReference pair = Cloud.pair(getInputData().getString("pair"));
            DocumentSnapshot link = Tasks.await(pair.get(Source.SERVER), 10, TimeUnit.SECONDS);
            if (!current() || !link.exists() || !Cloud.uid().equals(link.getString("child")) || !Boolean.TRUE.equals(link.getBoolean("active"))
                    || !Boolean.TRUE.equals(link.getBoolean("parentOK")) || !Boolean.TRUE.equals(link.getBoolean("childOK"))) return Result.success();
            long now = System.currentTimeMillis();
            for (int days : new int[]{1, 7, 30}) {
                // The window ends now and starts days*86400000 ms before it; for 30 days that is
                // 2592000000 ms, beyond int range, which the long literal keeps exact.
                Map<String, Object> snapshot = AutomaticUsage.snapshot(c, days, now - days * 86_400_000L, now);
                if (!current()) return Result.success();
                // A null snapshot is skipped; each add waits up to 10 seconds, and a timeout goes
                // to the catch.
                if (snapshot != null) Tasks.await(pair.collection("activity").add(snapshot), 10, TimeUnit.SECONDS);
            }
            // Stored only after all three windows were handled.
            if (current()) c.getSharedPreferences("safety", Context.MODE_PRIVATE).edit().putLong("lastAutomaticUsageSync", now).apply();
            return Result.success();
        } catch (Exception e) { return current() && getRunAttemptCount() < 3 ? Result.retry() : Result.failure(); }
    }
}
