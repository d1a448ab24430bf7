/*
 * enqueue() stores uid, pair, report, kind and account generation as work input, and doWork() asks
 * the relay to push only while current() still matches those values. The work is unique per kind
 * and report id. A relay answer with accepted set ends the work; a refusal or error is retried,
 * then the work fails.
 */
package com.raldelor.safety;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/** Child-side job asking the relay to push one uploaded report, while the session and link are unchanged. */
public final class RelayEventWorker extends Worker {
    public RelayEventWorker(Context c, WorkerParameters p) { super(c, p); }

    /** The same session test as SosWorker: uid, Child role, generation and pair all as queued. */
    boolean current() {
        SharedPreferences p = getApplicationContext().getSharedPreferences("safety", Context.MODE_PRIVATE);
        String uid = getInputData().getString("uid"), pair = getInputData().getString("pair");
        return uid != null && uid.equals(Cloud.uid()) && "Child".equals(p.getString("role", ""))
                && p.getLong("accountGeneration", 0L) == getInputData().getLong("generation", -1L) && pair != null && pair.equals(p.getString("pair", ""));
    }

    @Override public Result doWork() {
        // A stale session ends as success, so WorkManager does not retry it.
        if (!current()) return Result.success();
        try {
            JSONObject relay = RelayClient.event(getApplicationContext(), getInputData().getString("pair"), getInputData().getString("report"));
            // Checked again after the blocking call; a session that changed meanwhile ends quietly
            // whatever the relay answered.
            if (!current()) return Result.success();
            // The attempt count starts at 0, so runs 0 to 2 retry and the fourth run fails.
            return relay.optBoolean("accepted", false) ? Result.success() : getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        } catch (Exception e) { return current() && getRunAttemptCount() < 3 ? Result.retry() : Result.failure(); }
    }

    static void enqueue(Context c, String pair, String id, String kind) {
        SharedPreferences p = c.getSharedPreferences("safety", Context.MODE_PRIVATE);
        // The generation is captured now; a later change to accountGeneration makes current()
        // false.
        Data input = new Data.Builder().putString("uid", Cloud.uid()).putString("pair", pair).putString("report", id)
                .putString("kind", kind).putLong("generation", p.getLong("accountGeneration", 0L)).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RelayEventWorker.class).setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).addTag("az-push").build();
        // The unique name is built from kind and report id; KEEP leaves pending or running work
        // under that name in place and drops the new request.
        WorkManager.getInstance(c).enqueueUniqueWork("az-relay-" + kind + "-" + id, ExistingWorkPolicy.KEEP, request);
    }
}
