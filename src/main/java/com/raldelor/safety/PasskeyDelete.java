package com.raldelor.safety;

/** Passkey re-authentication for DeletionActivity, reported through passkeyDone(delete, signedIn). */
final class PasskeyDelete {
    private PasskeyDelete() {}

    /** Only a passkey of the account already signed in counts; any other answer signs nobody in. */
    static void start(DeletionActivity a, boolean delete) {
        String uid = Cloud.uid();
        PasskeyActivity.run(a, false, (answer, error) -> {
            if (answer == null || uid.isEmpty() || !uid.equals(answer.optString("uid"))) { a.passkeyDone(delete, false); return; }
            Cloud.auth().signInWithCustomToken(answer.optString("token")).addOnCompleteListener(t -> a.passkeyDone(delete, t.isSuccessful() && uid.equals(Cloud.uid())));
        });
    }
}
