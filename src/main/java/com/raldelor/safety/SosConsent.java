/*
 * Asks a linked child to confirm an SOS and, after a fresh identity check, queues a network-bound
 * SosWorker job that carries the last stored location fix only if it is recent.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public final class SosConsent {
    private SosConsent(){}
    /**
     * A fix counts only if it is at most 900000 ms (15 minutes) old and at most 60000 ms ahead,
     * and has lat, lon and accuracy stored. For example, with now = 1,000,000,000 the value of ft
     * must lie between 999,100,000 and 1,000,060,000. The positive button re-checks uid,
     * generation and pair because the dialog may be answered after a sign-out or reset. If the
     * stored lat or lon strings fail to parse, nothing is queued. The request time in the unique
     * work name keeps separate SOS presses from replacing each other, and the "az-push" tag lets
     * SessionSafety.stop cancel the job.
     */
    public static void ask(Activity a){SharedPreferences p=a.getSharedPreferences("safety",Activity.MODE_PRIVATE);String uid=Cloud.uid(),pair=p.getString("pair",""),role=p.getString("role","");long gen=p.getLong("accountGeneration",0),now=System.currentTimeMillis(),ft=p.getLong("fixTime",0);if(uid.isEmpty()||pair.isEmpty()||!"Child".equals(role))return;boolean valid=ft>=now-900000L&&ft<=now+60000L&&p.contains("lat")&&p.contains("lon")&&p.contains("fixAccuracy");String message=valid?"A last-known location fix from "+DateFormat.getDateTimeInstance().format(new Date(ft))+" can be included. It is not a new GPS fix.":"No recent local location is available. This alert will contain no location.";new AlertDialog.Builder(a).setTitle("Send SOS to confirmed parent?").setMessage(message+" Cloud delivery can fail or arrive late. This never places a call, contacts emergency services or proves a person read it.").setNegativeButton("Cancel",null).setPositiveButton(valid?"Send with this fix":"Send without location",(d,i)->{if(!uid.equals(Cloud.uid())||gen!=p.getLong("accountGeneration",0)||!pair.equals(p.getString("pair","")))return;Data.Builder data=new Data.Builder().putString("uid",uid).putString("pair",pair).putString("report", UUID.randomUUID().toString()).putLong("requested",now).putLong("generation",gen).putBoolean("includeLocation",valid);if(valid){try{data.putLong("fixTime",ft).putDouble("lat",Double.parseDouble(p.getString("lat",""))).putDouble("lon",Double.parseDouble(p.getString("lon",""))).putDouble("accuracy",p.getFloat("fixAccuracy",-1));}catch(Exception x){return;}}p.edit().putString("sosStatus","SOS queued, delivery not confirmed. Use a phone call if urgent.").apply();Constraints net=new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();OneTimeWorkRequest req=new OneTimeWorkRequest.Builder(SosWorker.class).setInputData(data.build()).setConstraints(net).addTag("az-push").build();WorkManager.getInstance(a).enqueueUniqueWork("az-sos-"+now,ExistingWorkPolicy.KEEP,req);}).show();}
}
