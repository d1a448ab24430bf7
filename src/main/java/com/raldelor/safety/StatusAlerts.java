/*
 * The parent-side switch for status alerts. ask shows a consent dialog and, on confirmation, sets
 * the opt-in flag, clears the saved baseline and schedules StatusAlertWorker every 30 minutes on a
 * connected network. stop clears the same keys, cancels the tagged work and removes notification
 * 79.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class StatusAlerts {
  public static final boolean ENABLED = true;
  private StatusAlerts(){}
  public static void ask(Activity a){
    // The values captured here go into the worker input and must still match when the button is
    // pressed.
    SharedPreferences p=a.getSharedPreferences("safety",Context.MODE_PRIVATE); String uid=Cloud.uid(),pair=p.getString("pair",""); long g=p.getLong("accountGeneration",0); if(uid.isEmpty()||pair.isEmpty()||!"Parent".equals(p.getString("role","")))return;
    new AlertDialog.Builder(a).setTitle("Check selected child's status?").setMessage("On this parent phone, check the separately consented child status report about every30minutes when Android and the network allow. Notify about reported permission changes, a report received after a gap, or more than90minutes without a report. No report means unknown, not confirmed danger, uninstall or power-off. This is not instant cloud push and cannot alert if this parent phone is offline, stopped or unable to run. Android notification permission is separate.").setNegativeButton("Cancel",null).setPositiveButton("Enable checks",(d,w)->{
      // The dialog can stay open while the account or pair changes, so the captured uid,
      // generation and pair are checked again.
      if(uid.equals(Cloud.uid())&&g==p.getLong("accountGeneration",0)&&pair.equals(p.getString("pair",""))){
        // Removing the baseline makes the worker's first run compare against no prior state.
        p.edit().putBoolean("statusAlertsOptIn",true).remove("statusAlertReceived").remove("statusAlertPermissions").remove("statusAlertStale").commit();
        Data data=new Data.Builder().putString("uid",uid).putString("pair",pair).putLong("generation",g).build();
        PeriodicWorkRequest request=new PeriodicWorkRequest.Builder(StatusAlertWorker.class,30,TimeUnit.MINUTES).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setInputData(data).addTag("az-status-alerts").build();
        // The unique name with UPDATE keeps one periodic chain and updates it if alerts are
        // enabled again.
        WorkManager.getInstance(a).enqueueUniquePeriodicWork("az-status-alerts",ExistingPeriodicWorkPolicy.UPDATE,request);
      }
    }).show();
  }
  /**
   * Clearing statusAlertsOptIn also makes a running StatusAlertWorker stop at its next current()
   * check.
   */
  public static void stop(Context c){SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);p.edit().putBoolean("statusAlertsOptIn",false).remove("statusAlertReceived").remove("statusAlertPermissions").remove("statusAlertStale").commit();WorkManager.getInstance(c).cancelAllWorkByTag("az-status-alerts");((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(79);}
}
