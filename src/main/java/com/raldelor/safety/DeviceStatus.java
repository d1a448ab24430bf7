/*
 * Lets a child opt in to periodic device-protection status reports and lets a parent read the
 * latest one. ask() asks for consent, stores statusOptIn and schedules one unique periodic
 * StatusWorker job. The job carries the uid, pair and accountGeneration captured when the dialog
 * opened. stop() clears the flag and cancels that job. snapshot() builds the map a report holds,
 * and view() re-verifies the parent's link on the server before reading
 * pairs/{pair}/status/current and showing it through ScopedPrivateDialog.
 */
package com.raldelor.safety;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DeviceStatus {
  public static final boolean ENABLED = true;

  private DeviceStatus() {}

  public static void ask(final Activity activity) {
    // Identity is captured when the dialog opens. The positive button compares it again, because
    // the user, link or generation may change while the dialog is showing.
    final SharedPreferences p = activity.getSharedPreferences("safety", Context.MODE_PRIVATE);
    final String uid = Cloud.uid();
    final String pair = p.getString("pair", "");
    final long generation = p.getLong("accountGeneration", 0L);
    // Only a signed-in Child with a stored pair may opt in.
    if (uid.isEmpty() || pair.isEmpty() || !"Child".equals(p.getString("role", ""))) {
      show(activity, "Select your confirmed parent link first.");
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle("Share device protection status?")
        .setMessage("Report location permission, Usage Access, notification permission, battery optimization and battery level to your confirmed parent about every"
            + 30 + "minutes when Android and the network allow. This is separate from location coordinates or app usage. Background work can be delayed; silence does not prove power-off, uninstall or danger. Stop anytime here.")
        .setNegativeButton("Not now", null).setPositiveButton("Enable status reports", (d, w) -> {
          if (!uid.equals(Cloud.uid()) || !pair.equals(p.getString("pair", "")) || generation != p.getLong("accountGeneration", 0L)) return;
          // commit writes synchronously, so the opt-in flag is stored before the job is scheduled.
          p.edit().putBoolean("statusOptIn", true).commit();
          Data input = new Data.Builder().putString("uid", uid).putString("pair", pair).putLong("generation", generation).build();
          Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
          // Runs about every 30 minutes, and only while a network is connected. WorkManager may
          // delay it further.
          PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(StatusWorker.class, 30, TimeUnit.MINUTES)
              .setConstraints(c).setInputData(input).addTag("az-status").build();
          // The unique name together with UPDATE replaces an existing az-status job's definition
          // instead of adding a second one, so enabling twice still leaves one schedule.
          WorkManager.getInstance(activity).enqueueUniquePeriodicWork("az-status", ExistingPeriodicWorkPolicy.UPDATE, request);
        }).show();
  }

  public static void stop(Context context) {
    // The flag is committed first, then every job tagged az-status is cancelled, including the one
    // enqueued by ask().
    context.getSharedPreferences("safety", Context.MODE_PRIVATE).edit().putBoolean("statusOptIn", false).commit();
    WorkManager.getInstance(context).cancelAllWorkByTag("az-status");
  }

  public static Map<String, Object> snapshot(Context context) {
    Map<String, Object> values = new HashMap<>();
    // observed comes from the device clock. received is filled in by the server on write, and
    // view() measures freshness from it.
    values.put("observed", Timestamp.now());
    values.put("received", FieldValue.serverTimestamp());
    // Fine location takes priority: fine granted gives precise, otherwise coarse granted gives
    // approximate, otherwise denied.
    values.put("locationPermission", context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ? "precise" : context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ? "approximate" : "denied");
    AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // Only MODE_ALLOWED counts as granted. A default or ignored mode reports false.
    int access = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
    values.put("usageAllowed", access == AppOpsManager.MODE_ALLOWED);
    values.put("notificationsAllowed", ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled());
    values.put("batteryExempt", ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName()));
    Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    // Scale defaults to 0, so a missing broadcast fails the scale > 0 test and reports -1. For
    // example, level 30 with scale 200 gives 15.
    int scale = intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
    values.put("battery", level >= 0 && scale > 0 ? level * 100 / scale : -1);
    return values;
  }

  public static void view(Activity activity) {
    SharedPreferences p = activity.getSharedPreferences("safety", Context.MODE_PRIVATE);
    String uid = Cloud.uid();
    String pair = p.getString("pair", "");
    long generation = p.getLong("accountGeneration", 0L);
    // There is no role check here. Instead, the server link must name this user as parent.
    if (uid.isEmpty() || pair.isEmpty()) {
      show(activity, "Select a confirmed child link first.");
      return;
    }
    Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(link -> {
      // Requires SosReports.current to accept the captured identity, and the server link to be
      // active, confirmed by both sides and owned by this parent.
      if (!SosReports.current(activity, uid, pair, generation) || !link.exists() || !uid.equals(link.getString("parent"))
          || !Boolean.TRUE.equals(link.getBoolean("active")) || !Boolean.TRUE.equals(link.getBoolean("parentOK"))
          || !Boolean.TRUE.equals(link.getBoolean("childOK"))) {
        show(activity, "No current parent link.");
        return;
      }
      Cloud.pair(pair).collection("status").document("current").get(Source.SERVER)
          .addOnSuccessListener(s -> {
            // Checked again because this second callback may run after the account or link has
            // changed.
            if (!SosReports.current(activity, uid, pair, generation)) return;
            Timestamp observed = s.getTimestamp("observed");
            if (!s.exists() || observed == null) {
              show(activity, "No status report received. This does not establish connection or safety.");
              return;
            }
            Timestamp received = s.getTimestamp("received");
            // Long.MIN_VALUE is never compared, because a null receipt is handled first below.
            long ageMillis = received == null ? Long.MIN_VALUE : System.currentTimeMillis() - received.toDate().getTime();
            // Freshness uses server receipt time, not device time. A report received 10 minutes
            // ago gives ageMillis 600000, which is compared with StatusAlertState.STALE. A
            // negative age means the receipt time is later than this device's clock.
            String freshness = received == null ? "No server receipt timestamp; reporting freshness unknown."
                : ageMillis < 0 ? "Receipt clock is ahead; freshness unknown."
                : ageMillis > StatusAlertState.STALE
                ? "Device not reporting within90minutes. Network, scheduling, permissions or power may explain it; no uninstall/power-off conclusion."
                : "Recently received status report, not proof of current connectivity.";
            ScopedPrivateDialog.show(activity, uid, pair, generation, link.getLong("retentionDays"), observed.toDate().getTime(), "Device protection status",
                freshness + "\nDevice observed: " + DateFormat.getDateTimeInstance().format(observed.toDate())
                + "\nServer received: " + (received == null ? "unknown" : DateFormat.getDateTimeInstance().format(received.toDate()))
                + "\nLocation permission: " + s.getString("locationPermission")
                + "\nUsage Access: " + s.getBoolean("usageAllowed") + "\nNotifications: " + s.getBoolean("notificationsAllowed")
                + "\nBattery optimization exempt: " + s.getBoolean("batteryExempt") + "\nBattery at report: " + s.getLong("battery") + "%\nNo coordinates or installed-app inventory in this status report.");
          }).addOnFailureListener(error -> show(activity, "Status unavailable. No offline state inferred."));
    }).addOnFailureListener(error -> show(activity, "Could not verify parent link."));
  }

  static void show(Activity activity, String message) {
    // Skipped on a finishing activity, which cannot host a new dialog window.
    if (activity.isFinishing()) return;
    new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Close", null).show();
  }
}
