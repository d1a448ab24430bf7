/*
 * Uploads a device status snapshot from the child side. It first confirms the job still matches
 * the signed-in child, role, generation and opted-in pair. It then checks that the server pair
 * document is active and accepted by both sides, and writes DeviceStatus.snapshot to
 * status/current, which StatusAlertWorker reads on the parent side.
 */
package com.raldelor.safety;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class StatusWorker extends Worker {
  public StatusWorker(Context c, WorkerParameters p){super(c,p);}
  /**
   * Also requires statusOptIn and the Child role, with the same uid, pair and generation match as
   * the other workers.
   */
  boolean current(){SharedPreferences s=getApplicationContext().getSharedPreferences("safety",Context.MODE_PRIVATE);String u=getInputData().getString("uid"),p=getInputData().getString("pair");return u!=null&&u.equals(Cloud.uid())&&!u.isEmpty()&&p!=null&&p.equals(s.getString("pair",""))&&s.getBoolean("statusOptIn",false)&&"Child".equals(s.getString("role",""))&&s.getLong("accountGeneration",0)==getInputData().getLong("generation",-1);}
  /**
   * Each upload overwrites the single current document. lastStatusSync is stamped only after the
   * write succeeds. An error retries while the attempt count is below 3, then fails.
   */
  @Override public Result doWork(){if(!current())return Result.success();Context c=getApplicationContext();try{DocumentReference pr=Cloud.pair(getInputData().getString("pair"));DocumentSnapshot link=Tasks.await(pr.get(Source.SERVER),10,TimeUnit.SECONDS);if(!current()||!link.exists()||!Cloud.uid().equals(link.getString("child"))||!Boolean.TRUE.equals(link.getBoolean("active"))||!Boolean.TRUE.equals(link.getBoolean("parentOK"))||!Boolean.TRUE.equals(link.getBoolean("childOK")))return Result.success();Map<String,Object>d=DeviceStatus.snapshot(c);if(!current())return Result.success();Tasks.await(pr.collection("status").document("current").set(d),10,TimeUnit.SECONDS);if(current())c.getSharedPreferences("safety",Context.MODE_PRIVATE).edit().putLong("lastStatusSync",System.currentTimeMillis()).apply();return Result.success();}catch(Exception e){return current()&&getRunAttemptCount()<3?Result.retry():Result.failure();}}
}
