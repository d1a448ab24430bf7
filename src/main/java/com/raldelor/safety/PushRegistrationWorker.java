/*
 * Background job that fetches this device's FCM token and registers it with the relay through
 * RelayClient. The uid and accountGeneration in its input must still match current state through
 * ready(). ready() is checked again after each slow step, so a stop() or account change during the
 * wait keeps the job from registering or writing notes. It retries up to three times before
 * failing.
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

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PushRegistrationWorker extends Worker {
    public PushRegistrationWorker(Context c, WorkerParameters p){super(c,p);}
    @Override public Result doWork(){
        Context c=getApplicationContext(); SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);
        // A missing generation reads as -1, which never equals the stored value. Stored values
        // start at 0 and only increase.
        String uid=getInputData().getString("uid"); long g=getInputData().getLong("generation",-1);
        // Stale jobs end as success so WorkManager does not retry them.
        if(!ready(c,uid,g)) return Result.success();
        try{
            // A token wait longer than 15 seconds throws and falls into the catch below.
            String token=Tasks.await(FirebaseMessaging.getInstance().getToken(),15,TimeUnit.SECONDS);
            if(!ready(c,uid,g)) return Result.success();
            // Makes a device id if none is stored, e.g. after preferences were cleared.
            String device=p.getString("relayDeviceId",""); if(device.isEmpty()){device=UUID.randomUUID().toString();p.edit().putString("relayDeviceId",device).commit();}
            // getRunAttemptCount starts at 0, so runs 0, 1 and 2 may retry and the fourth run
            // reports failure.
            if(!RelayClient.register(c,device,token))return getRunAttemptCount()<3?Result.retry():Result.failure();
            if(ready(c,uid,g))p.edit().putLong("pushRegisteredAt", System.currentTimeMillis())
                    .putString("pushNote", "Server token registration confirmed; delivery is not yet confirmed.").apply();
            return Result.success();
        }catch(Exception e){return ready(c,uid,g)&&getRunAttemptCount()<3?Result.retry():Result.failure();}
    }
    static boolean ready(Context c, String uid, long g){SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);
        // True only for a non-empty uid equal to the signed-in, verified account, the current
        // accountGeneration, pushOptIn on, and the Parent role.
        return uid!=null&&!uid.isEmpty()&&uid.equals(Cloud.uid())&&Cloud.verified()&&g==p.getLong("accountGeneration",0)&&p.getBoolean("pushOptIn",false)&&"Parent".equals(p.getString("role",""));}
    public static void enqueue(Context c){SharedPreferences p=c.getSharedPreferences("safety",Context.MODE_PRIVATE);String uid=Cloud.uid();long g=p.getLong("accountGeneration",0);if(!ready(c,uid,g))return;
        OneTimeWorkRequest r=new OneTimeWorkRequest.Builder(PushRegistrationWorker.class)
            .setInputData(new Data.Builder().putString("uid",uid).putLong("generation",g).build())
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("az-push").build();
        // Keyed by uid with REPLACE, so enqueueing again replaces that account's pending
        // registration instead of adding another.
        WorkManager.getInstance(c).enqueueUniqueWork("az-register-"+uid,ExistingWorkPolicy.REPLACE,r);}
}
