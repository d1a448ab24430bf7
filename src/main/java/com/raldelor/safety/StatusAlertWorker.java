/*
 * A parent-side periodic check that reads the pair's status/current document from the server and
 * encodes the child's reported permissions. It passes the report time and that code to
 * StatusAlertState.reduce together with the last state saved in preferences. When the kind is not
 * none, it posts a private notification that opens MainActivity, then saves the new state so the
 * next run compares against it. Each step re-checks current(), so a sign-out, re-pair or opt-out
 * stops the work.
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
import com.google.firebase.firestore.Source;

import java.util.concurrent.TimeUnit;

public final class StatusAlertWorker extends Worker {
  public StatusAlertWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
  boolean current(){
    SharedPreferences p=getApplicationContext().getSharedPreferences("safety",Context.MODE_PRIVATE);
    String u=getInputData().getString("uid"),pair=getInputData().getString("pair");
    // Unlike the child workers, this requires the Parent role and statusAlertsOptIn, which
    // StatusAlerts.ask sets and stop clears.
    return u!=null&&!u.isEmpty()&&u.equals(Cloud.uid())&&pair!=null&&pair.equals(p.getString("pair",""))&&"Parent".equals(p.getString("role",""))&&p.getBoolean("statusAlertsOptIn",false)&&getInputData().getLong("generation",-1)==p.getLong("accountGeneration",0);
  }
  @Override public Result doWork(){
    if(!current())return Result.success(); Context c=getApplicationContext(); SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);
    try{
      DocumentReference pr=Cloud.pair(getInputData().getString("pair"));
      DocumentSnapshot link=Tasks.await(pr.get(Source.SERVER),10,TimeUnit.SECONDS);
      if(!current()||!link.exists()||!Cloud.uid().equals(link.getString("parent"))||!Boolean.TRUE.equals(link.getBoolean("active"))||!Boolean.TRUE.equals(link.getBoolean("parentOK"))||!Boolean.TRUE.equals(link.getBoolean("childOK")))return Result.success();
      DocumentSnapshot child=Tasks.await(pr.collection("status").document("current").get(Source.SERVER),10,TimeUnit.SECONDS);
      if(!current()||!child.exists())return Result.success();
      Timestamp t=child.getTimestamp("received"); String loc=child.getString("locationPermission");
      if(t==null||loc==null)return Result.success();
      // Builds the code that reduce expects: location as P, A or N, then the usage, notifications
      // and battery flags. For example, precise, true, false, true gives P101. A missing flag
      // counts as 0.
      String perms=(("precise".equals(loc)?"P":"approximate".equals(loc)?"A":"N")+(Boolean.TRUE.equals(child.getBoolean("usageAllowed"))?"1":"0")+(Boolean.TRUE.equals(child.getBoolean("notificationsAllowed"))?"1":"0")+(Boolean.TRUE.equals(child.getBoolean("batteryExempt"))?"1":"0"));
      // With no saved received time there is no baseline, so the first run can only give
      // not_reporting or none.
      StatusAlertState.State old=p.contains("statusAlertReceived")?new StatusAlertState.State(p.getLong("statusAlertReceived",0),p.getBoolean("statusAlertStale",false),p.getString("statusAlertPermissions","")):null;
      // The state is null only when there was no baseline and reduce rejected the input.
      StatusAlertState.Result r=StatusAlertState.reduce(old,System.currentTimeMillis(),t.toDate().getTime(),perms); if(r.state==null||!current())return Result.success();
      NotificationManager ntm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
      // Returning here skips saving the state, so the same change is detected again on a later run
      // once notifications are enabled.
      if(!"none".equals(r.kind)&&!ntm.areNotificationsEnabled())return Result.success();
      // The fixed id 79 makes each new alert replace the previous one. StatusAlerts.stop cancels
      // the same id.
      if(!"none".equals(r.kind)){ntm.createNotificationChannel(new NotificationChannel("status-alerts","Selected child status checks",NotificationManager.IMPORTANCE_DEFAULT));PendingIntent open=PendingIntent.getActivity(c,79,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);if(!current())return Result.success();ntm.notify(79,new Notification.Builder(c,"status-alerts").setSmallIcon(android.R.drawable.ic_lock_idle_lock).setContentTitle("AZ Safety status review").setContentText("A selected child's reporting status needs review. Open AZ Safety; no safety conclusion inferred.").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build());}
      if(current())p.edit().putLong("statusAlertReceived",r.state.received).putBoolean("statusAlertStale",r.state.stale).putString("statusAlertPermissions",r.state.permissions).putString("statusAlertNote",r.kind+" checked "+System.currentTimeMillis()+". Missing reporting is not proof of power-off or uninstall.").commit();
      // getRunAttemptCount starts at 0, so an error gets at most two retries before the run ends
      // as success and waits for the next period.
      return Result.success();
    }catch(Exception e){return current()&&getRunAttemptCount()<2?Result.retry():Result.success();}
  }
}
