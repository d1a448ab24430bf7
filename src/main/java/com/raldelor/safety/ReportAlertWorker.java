/*
 * Runs in the background and posts one generic notification when the paired child's activity or
 * transition reports have arrived since the last check. ReportAlerts schedules it with uid, pair
 * and generation as input. current compares these against preferences and the signed-in user, and
 * doWork calls it again after each blocking server read, so a logout, pair change or opt-out
 * during a run ends it quietly. Per-collection received markers are gathered during the run and
 * written to preferences only at the end, and only if access still holds.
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
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Local, delayed poll for newly received consented reports; not an FCM or safety alert. */
public final class ReportAlertWorker extends Worker {
  public ReportAlertWorker(Context context, WorkerParameters parameters){ super(context, parameters); }

  /**
   * Requires a non-empty input uid equal to the signed-in uid, the input pair equal to the stored
   * pair, the Parent role, the opt-in flag, and an input generation matching the stored
   * accountGeneration.
   */
  boolean current(){
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("safety", Context.MODE_PRIVATE);
    String inputUid = getInputData().getString("uid"), inputPair = getInputData().getString("pair");
    return inputUid != null && !inputUid.isEmpty() && inputUid.equals(Cloud.uid()) && inputPair != null
      && inputPair.equals(prefs.getString("pair", "")) && "Parent".equals(prefs.getString("role", ""))
      && prefs.getBoolean("reportAlertsOptIn", false)
      && getInputData().getLong("generation", -1) == prefs.getLong("accountGeneration", 0);
  }

  @Override public Result doWork(){
    // Stale work reports success so WorkManager does not retry it.
    if (!current()) return Result.success();
    Context app = getApplicationContext();
    SharedPreferences prefs = app.getSharedPreferences("safety", Context.MODE_PRIVATE);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // With notifications disabled nothing could be shown, so the run ends before any network read
    // and the markers stay where they were.
    if (!manager.areNotificationsEnabled()) return Result.success();
    try {
      DocumentReference pair = Cloud.pair(getInputData().getString("pair"));
      // Blocks the worker thread for up to 10 seconds; a timeout or failure throws and is handled
      // by the catch below.
      DocumentSnapshot link = Tasks.await(pair.get(Source.SERVER), 10, TimeUnit.SECONDS);
      if (!current() || !link.exists() || !Cloud.uid().equals(link.getString("parent"))
        || !Boolean.TRUE.equals(link.getBoolean("active")) || !Boolean.TRUE.equals(link.getBoolean("parentOK"))
        || !Boolean.TRUE.equals(link.getBoolean("childOK"))) return Result.success();
      Long retentionLong = link.getLong("retentionDays");
      // Same 1 to 90 day retention bound as the report screen; outside it nothing is queried.
      if (retentionLong == null || retentionLong < 1 || retentionLong > 90) return Result.success();
      // since defaults to now, so with no stored opt-in time no report can pass the received check
      // in this run.
      long now = System.currentTimeMillis(), since = prefs.getLong("reportAlertSince", now);
      long boundary = now - retentionLong * 86_400_000L + 60_000L;
      Map<String,Long> updates = new HashMap<>(); boolean notify = false;
      for (String collection : new String[]{"activity", "transitions"}) {
        // activity is checked when daily or weekly alerts are chosen, transitions only when fence
        // alerts are chosen.
        boolean daily = collection.equals("activity")
          && (prefs.getBoolean("reportDaily", false) || prefs.getBoolean("reportWeekly", false));
        boolean fence = !collection.equals("activity") && prefs.getBoolean("reportFence", false);
        if (!daily && !fence) continue;
        String marker = "reportAlertReceived-" + collection;
        // previous defaults to since, so the first run after opting in counts only reports
        // received after enabling.
        long previous = prefs.getLong(marker, since);
        // Filters and orders by observed time but decides novelty by received time below, over the
        // 20 newest observed documents.
        QuerySnapshot reports = Tasks.await(pair.collection(collection)
          .whereGreaterThanOrEqualTo("observed", new Timestamp(new Date(boundary)))
          .orderBy("observed", Query.Direction.DESCENDING).limit(20).get(Source.SERVER), 15, TimeUnit.SECONDS);
        if (!current()) return Result.success();
        long newest = previous;
        for (QueryDocumentSnapshot report : reports) {
          var stamp = report.getTimestamp("received"); if (stamp == null) continue;
          long receivedMillis = stamp.toDate().getTime();
          // Skips reports not received after both previous and since, or stamped more than a
          // minute past now; e.g. with previous 1000 and since 500, a report received at 1000 is
          // skipped.
          if (receivedMillis <= Math.max(previous, since) || receivedMillis > now + 60_000L) continue;
          // The marker advances even for activity snapshots filtered out next, so they are not
          // reconsidered on later runs.
          newest = Math.max(newest, receivedMillis); Long days = report.getLong("days");
          // Usage snapshots only count when their period (1 or 7 days) was chosen.
          if (collection.equals("activity")
            && (days == null || (days != 1 || !prefs.getBoolean("reportDaily", false))
            && (days != 7 || !prefs.getBoolean("reportWeekly", false)))) continue;
          // One matching report is enough to notify, but the loop continues so newest still
          // advances.
          notify = true;
        }
        // The marker is only staged here and written after the notification step.
        updates.put(marker, newest);
      }
      if (notify && current()) {
        manager.createNotificationChannel(new NotificationChannel("reports", "New selected-child reports",
          NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(app, MainActivity.class);
        // Fixed request code and notification id 80 mean each new alert replaces the previous one;
        // ReportAlerts.stop cancels the same id.
        PendingIntent content = PendingIntent.getActivity(app, 80, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text carries no location or app names, and VISIBILITY_PRIVATE hides it on a secure
        // lock screen.
        manager.notify(80, new Notification.Builder(app, "reports")
          .setSmallIcon(android.R.drawable.ic_menu_info_details)
          .setContentTitle("AZ Safety reports received")
          .setContentText("New consented reports are available. Open the app to review; this is not a live safety confirmation.")
          .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(content).setAutoCancel(true).build());
      }
      // Markers are saved only if access still holds; commit writes synchronously before the
      // worker returns.
      if (current()) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String,Long> update : updates.entrySet()) editor.putLong(update.getKey(), update.getValue());
        editor.commit();
      }
      return Result.success();
    } catch (Exception transient_) {
      // Retry a bounded number of times, then wait for the next periodic run.
      return current() && getRunAttemptCount() < 2 ? Result.retry() : Result.success();
    }
  }
}
