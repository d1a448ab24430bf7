/*
 * Gates the opt-in to parent SOS push alerts and records it. Opting in needs three things: a
 * verified parent account, Android notifications allowed, and a confirmed dialog. On confirmation
 * it stores the opt-in and a fresh device id in the "safety" preferences and queues
 * PushRegistrationWorker. stop undoes this locally at once and queues PushUnregisterWorker for the
 * server side. Both workers compare accountGeneration and pushOptIn with these preferences, so
 * incrementing accountGeneration makes queued jobs from an earlier consent do nothing.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

public final class PushConsent {
    private PushConsent() {}

    public static void ask(Activity a) {
        SharedPreferences p=a.getSharedPreferences("safety", Context.MODE_PRIVATE);
        // An empty uid means no signed-in account; all three conditions must hold before anything
        // else is checked.
        if (!"Parent".equals(p.getString("role", "")) || Cloud.uid().isEmpty() || !Cloud.verified()) {
            new AlertDialog.Builder(a).setMessage("Sign in with a verified parent account first.")
            .setPositiveButton("Close", null).show(); return;
        }
        NotificationManager nm=(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The POST_NOTIFICATIONS runtime permission exists only from API 33; on older versions
        // just the app-level notification switch is checked.
        if (!nm.areNotificationsEnabled() || (Build.VERSION.SDK_INT>=33 && a.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)) {
            new AlertDialog.Builder(a).setMessage("Allow Android notifications in Settings first. This does not enable cloud alerts by itself.").setPositiveButton("Close", null).show(); return;
        }
        // Captured before the dialog opens so the button handler can detect a sign-out, account
        // switch or stop() that happened while the dialog was showing.
        String uid=Cloud.uid(); long generation=p.getLong("accountGeneration",0);
        new AlertDialog.Builder(a).setTitle("Receive parent SOS alerts?")
        .setMessage("Register this device's notification token with AZ Safety. Confirmed child links may send SOS reports. Notifications hide location details. Delivery is best effort; a device receipt is not a human read. Android notification permission and this cloud consent are separate.")
        .setNegativeButton("Not now", null).setPositiveButton("Enable on this device", (d,w)-> {
            // Any such change makes the confirmation a silent no-op.
            if (!uid.equals(Cloud.uid()) || generation!=p.getLong("accountGeneration",0) || !"Parent".equals(p.getString("role",""))) return;
            // Drops a pending unregister so it cannot remove the registration about to be made.
            WorkManager.getInstance(a).cancelAllWorkByTag("az-unregister");
            // Written with commit before enqueue, whose ready check requires pushOptIn to be true.
            p.edit().putString("relayDeviceId", UUID.randomUUID().toString()).putBoolean("pushOptIn", true)
                    .putString("pushNote", "Registration queued, remote alerts not confirmed.").commit();
            PushRegistrationWorker.enqueue(a);
        }).show();
    }

    public static void stop(Context c) {
        SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);
        // Incrementing accountGeneration makes ready() fail for any queued or running registration
        // job. Committing before PushUnregisterWorker.enqueue means the unregister job records the
        // new generation.
        p.edit().putBoolean("pushOptIn",false)
            .putLong("accountGeneration", p.getLong("accountGeneration",0)+1)
            .putString("pushNote","Local receiving stopped. Server token removal is not confirmed.").commit();
        // Cancels pending registration jobs, which all carry the az-push tag.
        WorkManager.getInstance(c).cancelAllWorkByTag("az-push");
        ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        PushUnregisterWorker.enqueue(c);
    }
}
