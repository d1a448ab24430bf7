/*
 * Lets a child set a local daily usage limit and reminds them when it is reached. ask() shows a
 * dialog only for the Child role, checks the minute count, stores it with an opt-in flag and
 * schedules unique periodic work every 15 minutes. Each doWork() sums today's foreground time
 * since local midnight and, at or over the limit, posts notification 83. stop() clears the flag
 * and minutes, cancels the tagged work and removes notification 83. The preferences are read on
 * every run, so a cleared flag stops reminders even if a run is already scheduled.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Child-set local daily usage reminder. The periodic work compares today's foreground total with
 * the limit and shows a local notification; it blocks nothing and tells no parent.
 */
public final class UsageLimitReminder extends Worker {
    public UsageLimitReminder(Context c, WorkerParameters p) { super(c, p); }

    public static void ask(Activity a) {
        SharedPreferences p = a.getSharedPreferences("safety", Context.MODE_PRIVATE);
        // Any role other than Child gets no dialog.
        if (!"Child".equals(p.getString("role", ""))) return;
        EditText minutes = new EditText(a); minutes.setInputType(InputType.TYPE_CLASS_NUMBER); minutes.setHint("Daily minutes, 1-1440");
        new AlertDialog.Builder(a).setTitle("Set a local daily reminder?")
                .setMessage("You choose a daily limit. About every 15 minutes Android may compare today's app foreground estimate with it and show a reminder on this phone only. Nothing is blocked and no parent is told. Stop anytime.")
                .setView(minutes).setNegativeButton("Not now", null).setPositiveButton("Save reminder", (d, w) -> {
                    int limit;
                    // Empty or non-numeric input becomes 0, so the range check below refuses it.
                    try { limit = Integer.parseInt(minutes.getText().toString().trim()); } catch (NumberFormatException e) { limit = 0; }
                    // A refused value opens a second dialog and stores and schedules nothing.
                    if (limit < 1 || limit > 1440) { new AlertDialog.Builder(a).setMessage("Enter 1 through 1440 minutes. No reminder set.").setPositiveButton("Close", null).show(); return; }
                    // commit() writes before the work is scheduled, so the first run reads the new
                    // limit.
                    p.edit().putBoolean("usageLimitOptIn", true).putInt("usageLimitMinutes", limit).commit();
                    // UPDATE keeps a single schedule under this name when the reminder is saved
                    // again with a new limit.
                    WorkManager.getInstance(a).enqueueUniquePeriodicWork("az-usage-limit", ExistingPeriodicWorkPolicy.UPDATE,
                            new PeriodicWorkRequest.Builder(UsageLimitReminder.class, 15, TimeUnit.MINUTES).addTag("az-usage-limit").build());
                }).show();
    }

    public static void stop(Context c) {
        // Flag and minutes are cleared synchronously, so a run that starts before cancellation
        // finds no opt-in.
        c.getSharedPreferences("safety", Context.MODE_PRIVATE).edit().putBoolean("usageLimitOptIn", false).remove("usageLimitMinutes").commit();
        WorkManager.getInstance(c).cancelAllWorkByTag("az-usage-limit");
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(83);
    }

    @Override public Result doWork() {
        Context c = getApplicationContext(); SharedPreferences p = c.getSharedPreferences("safety", Context.MODE_PRIVATE);
        int limit = p.getInt("usageLimitMinutes", 0);
        // A missing or non-positive limit, or no opt-in, ends the run without a reminder.
        if (!p.getBoolean("usageLimitOptIn", false) || limit < 1) return Result.success();
        Calendar midnight = Calendar.getInstance();
        // Midnight in the device's default time zone, so the window covers only today.
        midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0); midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
        long total = 0;
        try {
            // A null map leaves the total at 0, which shows no reminder.
            Map<String, UsageStats> stats = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE)).queryAndAggregateUsageStats(midnight.getTimeInMillis(), System.currentTimeMillis());
            // Negative foreground times are counted as 0.
            if (stats != null) for (UsageStats s : stats.values()) total += Math.max(0, s.getTotalTimeInForeground());
        } catch (RuntimeException e) { return Result.success(); }
        // The long literal keeps the product in long. Example: a 90-minute limit is 5400000 ms; 89
        // minutes of foreground time shows nothing.
        if (total < limit * 60_000L) return Result.success();
        NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        n.createNotificationChannel(new NotificationChannel("usage-limit", "Local usage reminder", NotificationManager.IMPORTANCE_DEFAULT));
        // Fixed id 83, so each run over the limit replaces the earlier reminder instead of
        // stacking them, and stop() can cancel it.
        n.notify(83, new Notification.Builder(c, "usage-limit").setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("AZ Safety daily reminder").setContentText("Today's Android usage estimate passed your " + limit + "-minute reminder. Nothing is blocked; no parent is told.")
                .setContentIntent(PendingIntent.getActivity(c, 83, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).build());
        return Result.success();
    }
}
