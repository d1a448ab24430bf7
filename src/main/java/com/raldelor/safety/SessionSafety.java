/*
 * Resets this device's sharing state on sign-out or unlinking by first bumping the account
 * generation that other components compare against, then disabling and clearing every local
 * collector, cache, queued job and notification.
 */
package com.raldelor.safety;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

/** Closes local collection and receiving for the current device. */
public final class SessionSafety {
    /**
     * The first synchronous commit turns sharing off and increments accountGeneration before any
     * cleanup, so screens, dialogs and queued callbacks that captured the old value fail their
     * checks. Cancelling the "az-push" tag also drops SOS jobs that SosConsent queued but never
     * sent.
     */
    public static void stop(Context c){SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);p.edit().putBoolean("shareLocation",false).putBoolean("pushOptIn",false).putLong("accountGeneration",p.getLong("accountGeneration",0)+1).commit();p.edit().remove("lat").remove("lon").remove("fixTime").remove("fixAccuracy").remove("fixLabel").remove("lastSync").remove("lastParentFetch").remove("lastStatusSync").remove("lastAutomaticUsageSync").remove("syncError").remove("sosStatus").remove("statusAlertNote").remove("pushRegisteredAt").putString("pushNote","Local receiving stopped. Server token removal is not confirmed.").commit();FirebaseMessaging.getInstance().setAutoInitEnabled(false);UsageLimitReminder.stop(c);InstalledApps.forget(c);ScreenShare.stop(c);LocationQueue.clear(c);Geofences.stop(c);DeviceStatus.stop(c);StatusAlerts.stop(c);ReportAlerts.stop(c);AutomaticUsage.stop(c);File cache=c.getCacheDir();File[] exports=cache.listFiles((d,n)->n.startsWith("az-private-export-")&&n.endsWith(".json"));if(exports!=null)for(File f:exports)f.delete();c.stopService(new Intent(c,LocationService.class));WorkManager.getInstance(c).cancelAllWorkByTag("az-push");((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();}
    private SessionSafety(){}
}
