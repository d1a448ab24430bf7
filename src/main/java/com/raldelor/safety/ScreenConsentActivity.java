/*
 * Lets the child approve a parent's screen-sharing request and then asks Android for capture
 * consent. onCreate checks the stored link with current, reads the session document straight from
 * the server, marks it approved with childConsent, and only then launches the system capture
 * prompt. onActivityResult passes the granted consent to ScreenShareService as a foreground
 * service. current is rechecked at every asynchronous step, and a declined prompt sets the session
 * state to "stopped".
 */
package com.raldelor.safety;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.firestore.Source;

/** Child-side fresh Android consent bound to a parent request. */
public final class ScreenConsentActivity extends SafetyActivity {
    /**
     * uid and gen are captured at creation, so current fails if the signed-in user or account
     * generation changes later.
     */
    String uid, pair, request; long gen; TextView status; boolean asked;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        status = new TextView(this); status.setTextColor(MainActivity.INK);
        status.setBackgroundColor(MainActivity.BG); status.setPadding(30,80,30,30);
        status.setText("Verifying screen request. Nothing captured."); setContentView(status);
        uid = Cloud.uid(); gen = getSharedPreferences("safety",MODE_PRIVATE)
                .getLong("accountGeneration",0);
        pair = getIntent().getStringExtra("pair"); request = getIntent().getStringExtra("request");
        // A non-null saved state means the activity was recreated, and the flow stops rather than
        // reuse the request.
        if (b != null || !current()) { status.setText("Request a fresh session after any activity restart. Nothing captured."); return; }
        // Source.SERVER bypasses the local cache, so a cached copy cannot pass as a live request.
        Cloud.pair(pair).collection("screenSessions").document(request).get(Source.SERVER)
                .addOnSuccessListener(session -> {
                    // The request must name this child, still be "requested", and expire in the
                    // future but no more than 180,000 ms from now; a later expiry is rejected too.
                    if (!current() || !session.exists()
                            || !uid.equals(session.getString("child"))
                            || !"requested".equals(session.getString("state"))
                            || session.getTimestamp("expires")==null
                            || session.getTimestamp("expires").toDate().getTime() <= System.currentTimeMillis()
                            || session.getTimestamp("expires").toDate().getTime()-System.currentTimeMillis()>180_000) {
                        status.setText("Request expired or unavailable. Nothing captured."); return; }
                    session.getReference().update("state","approved","childConsent",true)
                            .addOnSuccessListener(v -> {
                                // asked lets the prompt launch at most once, and onActivityResult
                                // accepts a result only while it is set.
                                if (!current() || asked) return; asked = true;
                                MediaProjectionManager m = (MediaProjectionManager)
                                        getSystemService(MEDIA_PROJECTION_SERVICE);
                                try { startActivityForResult(m.createScreenCaptureIntent(), 41); }
                                catch (Exception e) { status.setText("Android capture consent unavailable."); } })
                            .addOnFailureListener(e -> status.setText("Approval not confirmed. Nothing captured."));
                }).addOnFailureListener(e -> status.setText("Could not verify request. Nothing captured."));
    }
    /**
     * Requires a live activity, the same user, a 43-character pair id equal to the stored pair, a
     * request id of 1 to 100 allowed characters, an unchanged generation and the stored role
     * "Child".
     */
    boolean current(){
        SharedPreferences p=getSharedPreferences("safety",MODE_PRIVATE);
        return !isFinishing()&&!isDestroyed()&&uid!=null&&!uid.isEmpty()&&uid.equals(Cloud.uid())
            &&pair!=null&&pair.matches("[A-Za-z0-9_-]{43}")&&pair.equals(p.getString("pair",""))
            &&request!=null&&request.matches("[A-Za-z0-9_-]{1,100}")&&gen==p.getLong("accountGeneration",0)
            &&"Child".equals(p.getString("role",""));
    }
    @Override public void onActivityResult(int rq,int rs,Intent d){ super.onActivityResult(rq,rs,d);
        if(rq==41){
            if(rs==RESULT_OK&&d!=null&&asked&&current()){
                Intent s=new Intent(this,ScreenShareService.class).putExtra("uid",uid)
                        .putExtra("pair",pair).putExtra("request",request).putExtra("generation",gen)
                        .putExtra("resultCode",rs).putExtra("consent",d);
                // Clearing asked first means a repeated result cannot start a second service with
                // the same consent.
                asked=false;
                try{ startForegroundService(s); status.setText("Visible sharing service requested. Stop it from its notification. Delivery is not confirmed."); finish(); }
                catch(Exception e){ status.setText("Android could not start screen sharing. Nothing confirmed."); }
            } else { status.setText("Screen capture declined or session changed. Nothing shared.");
                // Marks the session stopped only while still current, so a changed user or link
                // leaves the old pair untouched.
                if(current()) Cloud.pair(pair).collection("screenSessions").document(request).update("state","stopped"); }
        }
    }
}
