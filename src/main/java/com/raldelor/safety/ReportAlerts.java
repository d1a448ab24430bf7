/*
 * Lets a parent choose which report categories trigger background notifications, and starts or
 * stops the periodic ReportAlertWorker. ask snapshots uid, pair and account generation when its
 * dialog opens and rechecks them on confirm. It then stores the choices with a fresh start time
 * and enqueues unique work carrying the same snapshot, which the worker compares against
 * preferences on every run. stop clears choices and markers, cancels the tagged work and removes
 * notification 80.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class ReportAlerts {
  public static final boolean ENABLED = true;
  private ReportAlerts(){}

  /**
   * Shows no dialog unless someone is signed in, a pair is chosen and the stored role is Parent.
   */
  public static void ask(Activity activity){
    SharedPreferences prefs=activity.getSharedPreferences("safety",Context.MODE_PRIVATE);
    String uid=Cloud.uid(), pair=prefs.getString("pair",""); long generation=prefs.getLong("accountGeneration",0);
    if(uid.isEmpty()||pair.isEmpty()||!"Parent".equals(prefs.getString("role","")))return;
    LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);
    CheckBox daily=new CheckBox(activity),weekly=new CheckBox(activity),fence=new CheckBox(activity);
    daily.setText("Daily usage snapshot received");weekly.setText("Weekly usage snapshot received");
    fence.setText("Observed geofence entry/exit report received");box.addView(daily);box.addView(weekly);box.addView(fence);
    new AlertDialog.Builder(activity).setTitle("Choose report notifications")
      .setMessage("Check this selected child's separately consented new cloud reports about every"
        + "30minutes when Android and network allow. These are delayed local checks, not instant push. "
        + "Existing history is not replayed. Notifications show no location or app names. Missing reports "
        + "do not prove safety or connectivity. Changing link/logout stops this consent. Android notification "
        + "permission is separate.")
      .setView(box).setNegativeButton("Cancel",null)
      .setPositiveButton("Enable chosen categories",(d,w)->{
        // The confirm does nothing if the account, generation or pair changed while the dialog was
        // open, or if no box is checked.
        if(!uid.equals(Cloud.uid())||generation!=prefs.getLong("accountGeneration",0)||
          !pair.equals(prefs.getString("pair",""))||!(daily.isChecked()||weekly.isChecked()||fence.isChecked()))return;
        // Setting reportAlertSince to now and removing the markers ensures that reports already in
        // the cloud are never announced; the unsuffixed marker key is removed too.
        prefs.edit().putBoolean("reportAlertsOptIn",true).putBoolean("reportDaily",daily.isChecked())
          .putBoolean("reportWeekly",weekly.isChecked()).putBoolean("reportFence",fence.isChecked())
          .putLong("reportAlertSince",System.currentTimeMillis())
          .remove("reportAlertReceived").remove("reportAlertReceived-activity").remove("reportAlertReceived-transitions").commit();
        // The worker's current check compares these values against preferences, so changing the
        // account or pair turns this work inert.
        Data input=new Data.Builder().putString("uid",uid).putString("pair",pair).putLong("generation",generation).build();
        PeriodicWorkRequest work=new PeriodicWorkRequest.Builder(ReportAlertWorker.class,30,TimeUnit.MINUTES)
          .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
          .setInputData(input).addTag("az-report-alerts").build();
        // The unique name keeps a single job; UPDATE swaps in the new request instead of adding a
        // second periodic job.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork("az-report-alerts",ExistingPeriodicWorkPolicy.UPDATE,work);
      }).show();
  }

  /**
   * The opt-in flag is committed before cancelling, so a worker already running fails its next
   * current check.
   */
  public static void stop(Context context){
    context.getSharedPreferences("safety",Context.MODE_PRIVATE).edit().putBoolean("reportAlertsOptIn",false)
      .remove("reportDaily").remove("reportWeekly").remove("reportFence").remove("reportAlertSince")
      .remove("reportAlertReceived").remove("reportAlertReceived-activity").remove("reportAlertReceived-transitions").commit();
    WorkManager.getInstance(context).cancelAllWorkByTag("az-report-alerts");
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(80);
  }
}
