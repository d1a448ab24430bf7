/*
 * Background job that asks the relay to drop this device's registration after stop(). enqueue
 * records the uid, the stored relayDeviceId and the current accountGeneration. doWork does nothing
 * if the account changed, the user opted in again, or the generation moved on. It retries up to
 * three times, and confirms in pushNote only if that state still holds after the network call.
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

/** Best-effort removal of this device's relay registration; runs only while local pushOptIn stays false. */
public final class PushUnregisterWorker extends Worker {
    public PushUnregisterWorker(Context c, WorkerParameters p){super(c,p);}
    @Override public Result doWork(){
        String uid=getInputData().getString("uid"), deviceId=getInputData().getString("device");
        Context c=getApplicationContext();
        SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);
        // These mismatches end as success so the job is not retried.
        if(uid==null||!uid.equals(Cloud.uid())||deviceId==null||p.getBoolean("pushOptIn",false)||p.getLong("accountGeneration",0)!=getInputData().getLong("generation",-1))return Result.success();
        try{ if(!RelayClient.unregister(c,deviceId))return getRunAttemptCount()<3?Result.retry():Result.failure();
            // State is rechecked after the call, so an opt-in made meanwhile keeps its own note
            // and pushRegisteredAt.
            if(!p.getBoolean("pushOptIn",false)&&p.getLong("accountGeneration",0)==getInputData().getLong("generation",-1))
                p.edit().putString("pushNote","Receiving stopped; server token removal confirmed.").remove("pushRegisteredAt").apply();
            return Result.success();
        }catch(Exception e){return getRunAttemptCount()<3?Result.retry():Result.failure();}
    }
    /**
     * Needs a signed-in uid and a stored relayDeviceId; without either there is nothing to
     * unregister.
     */
    static void enqueue(Context c){if(Cloud.uid().isEmpty())return;SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);String d=p.getString("relayDeviceId","");if(d.isEmpty())return;
        Data i=new Data.Builder().putString("uid",Cloud.uid()).putString("device",d).putLong("generation",p.getLong("accountGeneration",0)).build();
        OneTimeWorkRequest r=new OneTimeWorkRequest.Builder(PushUnregisterWorker.class).setInputData(i).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).addTag("az-unregister").build();
        // Keyed by uid with REPLACE, so a newer stop() replaces an unregister job still pending
        // for the same account.
        WorkManager.getInstance(c).enqueueUniqueWork("az-unregister-"+Cloud.uid(),ExistingWorkPolicy.REPLACE,r);}
}
