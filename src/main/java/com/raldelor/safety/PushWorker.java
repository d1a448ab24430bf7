/*
 * Handles one push for a parent, using input data holding uid, generation, pair, report and kind.
 * It checks the local session, reads the pair link and then the named report from the server, and
 * posts a notification only if every check still passes. current() is rerun after each blocking
 * read, because sign-out or a preference change can happen while the worker waits. Errors are
 * retried while the session still matches; every other outcome ends as success so WorkManager
 * drops the work.
 */
package com.raldelor.safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.concurrent.TimeUnit;

/**
 * Parent-side handling of one parsed push: the session and the server-read link are checked again,
 * the named report is read, and a private notification without location details is shown.
 */
public final class PushWorker extends Worker {
    public PushWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * The push counts only for the account it was queued for: same uid, role Parent, pushOptIn set
     * and the same accountGeneration. A missing input generation reads as -1, so it never equals
     * the stored default of 0.
     */
    boolean current() {
        SharedPreferences p = getApplicationContext().getSharedPreferences("safety", Context.MODE_PRIVATE);
        String uid = getInputData().getString("uid");
        return uid != null && !uid.isEmpty() && uid.equals(Cloud.uid()) && "Parent".equals(p.getString("role", ""))
                && p.getBoolean("pushOptIn", false) && p.getLong("accountGeneration", 0) == getInputData().getLong("generation", -1);
    }

    @Override public Result doWork() {
        String pair = getInputData().getString("pair"), report = getInputData().getString("report"), kind = getInputData().getString("kind");
        // Only the kinds with a report collection are shown; anything else ends quietly.
        String collection = "sos".equals(kind) ? "sos" : "geofence".equals(kind) ? "transitions" : null;
        // A stale session or a missing field ends as success, so nothing is retried.
        if (!current() || pair == null || report == null || collection == null) return Result.success();
        Context c = getApplicationContext();
        try {
            DocumentReference link = Cloud.pair(pair);
            // Source.SERVER bypasses the local cache; after 10 seconds the await throws and the
            // catch decides on a retry.
            DocumentSnapshot l = Tasks.await(link.get(Source.SERVER), 10, TimeUnit.SECONDS);
            // The link must name this uid as parent, be active and carry both consent flags as
            // true.
            if (!current() || !l.exists() || !Cloud.uid().equals(l.getString("parent")) || !Boolean.TRUE.equals(l.getBoolean("active"))
                    || !Boolean.TRUE.equals(l.getBoolean("parentOK")) || !Boolean.TRUE.equals(l.getBoolean("childOK"))) return Result.success();
            DocumentSnapshot r = Tasks.await(link.collection(collection).document(report).get(Source.SERVER), 10, TimeUnit.SECONDS);
            if (!current() || !r.exists()) return Result.success();
            NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            n.createNotificationChannel(new NotificationChannel("alerts", "Selected child alerts", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent open = PendingIntent.getActivity(c, 81, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The report id's hash is the notification id, so a repeated push for the same report
            // replaces its notification instead of adding one.
            n.notify(report.hashCode(), new Notification.Builder(c, "alerts").setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("sos".equals(kind) ? "AZ Safety SOS report received" : "AZ Safety boundary report received")
                    .setContentText("Open AZ Safety to review. Not a live safety confirmation.")
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build());
            return Result.success();
        } catch (Exception e) { return current() && getRunAttemptCount() < 3 ? Result.retry() : Result.success(); }
    }
}
