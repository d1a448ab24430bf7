/*
 * Turns an incoming push message into a queued background job on a parent device, and records a
 * notice when pushes were dropped. onMessageReceived reads the opt-in flag, role and account
 * generation from the "safety" preferences, parses the payload with PushEnvelope, and hands the
 * ids to PushWorker through WorkManager. WorkManager runs that job only while a network connection
 * is available.
 */
package com.raldelor.safety;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class SafetyMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        // The message is dropped silently unless the user opted in, the stored role is exactly
        // "Parent" and Cloud.uid() is non-empty.
        if (!getSharedPreferences("safety", MODE_PRIVATE).getBoolean("pushOptIn", false)
                || !"Parent".equals(getSharedPreferences("safety",MODE_PRIVATE).getString("role",""))
                || Cloud.uid().isEmpty()) return;
        try {
            // A payload that PushEnvelope rejects with IllegalArgumentException is swallowed by
            // the catch below, so nothing is enqueued.
            PushEnvelope envelope = PushEnvelope.parse(message.getData());
            Data input = new Data.Builder()
                    .putString("uid", Cloud.uid())
                    .putString("pair", envelope.pairId)
                    .putString("report", envelope.reportId)
                    .putString("event", envelope.eventId)
                    .putString("kind", message.getData().get("kind"))
                    .putLong("generation", getSharedPreferences("safety",MODE_PRIVATE).getLong("accountGeneration",0))
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class)
                    .setInputData(input)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("az-push")
                    .build();
            // The unique name is keyed on the event id, and KEEP leaves an unfinished job of that
            // name in place, so a repeated push for one event adds no second job.
            WorkManager.getInstance(this).enqueueUniqueWork("az-event-" + envelope.eventId,
                    ExistingWorkPolicy.KEEP, request);
        } catch (IllegalArgumentException ignored) { }
    }
    /**
     * A token refresh only enqueues the registration job.
     */
    @Override public void onNewToken(String token) { PushRegistrationWorker.enqueue(this); }
    @Override public void onDeletedMessages() {
        getSharedPreferences("safety",MODE_PRIVATE).edit()
                .putString("pushNote","Some alerts may be missing. Refresh reports manually.").apply();
    }
}
