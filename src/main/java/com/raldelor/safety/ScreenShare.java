/*
 * Runs the request-and-consent handshake for a single screen session stored in the link's
 * screenSessions collection. parent() checks the local role and the server copy of the link,
 * writes a "requested" session that expires about 175 seconds later, and then opens
 * ScreenViewActivity. child() reads unexpired sessions from the server, picks a requested one
 * addressed to this child, and then either marks it stopped or passes its id to
 * ScreenConsentActivity. After every async step, both paths recheck the user id, the pair and
 * accountGeneration, so a stale result does nothing.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ScreenShare {
    public static final boolean ENABLED = true;
    private ScreenShare() {}

    /**
     * Skips the dialog while the activity is finishing, so no dialog is attached to a window that
     * is going away.
     */
    static void show(Activity a, String message) {
        if (!a.isFinishing()) new AlertDialog.Builder(a).setMessage(message)
                .setPositiveButton("Close", null).show();
    }

    public static void parent(Activity a) {
        SharedPreferences p = a.getSharedPreferences("safety", Context.MODE_PRIVATE);
        String uid = Cloud.uid(); String pair = p.getString("pair", "");
        // The generation is captured now so that later callbacks can tell whether the account
        // changed while a request was in flight.
        long generation = p.getLong("accountGeneration", 0);
        // Empty-string defaults mark missing prefs, and only the Parent role may continue.
        if (uid.isEmpty() || pair.isEmpty() || !"Parent".equals(p.getString("role", ""))) {
            show(a,"Select a confirmed child link first."); return;
        }
        new AlertDialog.Builder(a).setTitle("Request one visible screen session?")
                .setMessage("Child must review this request and approve a fresh Android screen-capture prompt. Video only, no microphone, no recording. The child can stop at any time. Maximum3minutes. The screen relay is not activated yet; the session cannot start until it is.")
                .setNegativeButton("Cancel", null).setPositiveButton("Send request", (d,w)->
                    Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(link->{
                        // Source.SERVER keeps a cached link from passing these checks. All of
                        // active, parentOK and childOK must be true, and any failure returns
                        // silently with nothing written.
                        if(!SosReports.current(a,uid,pair,generation) || !link.exists()
                                || !uid.equals(link.getString("parent")) || !Boolean.TRUE.equals(link.getBoolean("active"))
                                || !Boolean.TRUE.equals(link.getBoolean("parentOK")) || !Boolean.TRUE.equals(link.getBoolean("childOK"))) return;
                        // A random UUID is 36 characters of hex digits and hyphens, so it passes
                        // the id pattern that ScreenShareService checks.
                        String id= UUID.randomUUID().toString(); Map<String,Object> m=new HashMap<>();
                        m.put("parent",uid); m.put("child",link.getString("child")); m.put("created", FieldValue.serverTimestamp());
                        // 175 000 ms on the client clock is 175 s, which stays under the 180 000
                        // ms ceiling the service enforces. The creation time comes from the server
                        // instead.
                        m.put("expires",new Timestamp(new Date(System.currentTimeMillis()+175_000)));
                        // child() looks only for the "requested" state, while capture later
                        // requires "approved" and childConsent true.
                        m.put("state","requested"); m.put("childConsent",false);
                        Cloud.pair(pair).collection("screenSessions").document(id).set(m)
                            .addOnSuccessListener(v->{
                                // The context is rechecked after the write, so a user switch
                                // during the write sends no one to the viewer.
                                if(SosReports.current(a,uid,pair,generation))
                                    a.startActivity(new Intent(a,ScreenViewActivity.class)
                                        .putExtra("pair",pair).putExtra("request",id));})
                            .addOnFailureListener(e->show(a,"Screen request not confirmed."));
                    }).addOnFailureListener(e->show(a,"Could not verify current link."))).show();
    }

    public static void child(Activity a) {
        SharedPreferences p=a.getSharedPreferences("safety",Context.MODE_PRIVATE);
        String uid=Cloud.uid();String pair=p.getString("pair","");
        long generation=p.getLong("accountGeneration",0);
        if(uid.isEmpty()||pair.isEmpty()||!"Child".equals(p.getString("role","")))return;
        // The query skips requests that expire within 5 s. For example, one that expires 3 s from
        // now is left out. Only the three latest expiries are read.
        Cloud.pair(pair).collection("screenSessions")
            .whereGreaterThan("expires",new Timestamp(new Date(System.currentTimeMillis()+5000)))
            .orderBy("expires",Query.Direction.DESCENDING).limit(3)
            .get(Source.SERVER).addOnSuccessListener(q->{
            // Async result is dropped if the screen closed, or the user, link or generation changed
            // while the query ran.
            if(a.isFinishing()||!uid.equals(Cloud.uid())||!pair.equals(p.getString("pair",""))||generation!=p.getLong("accountGeneration",0))return;
            DocumentSnapshot d=null;
            // The child and state filters run on the client. Because the results are sorted by
            // expiry, the first match is the latest valid request.
            for(DocumentSnapshot x:q)if(uid.equals(x.getString("child"))&&"requested".equals(x.getString("state"))){d=x;break;}
            if(d==null){show(a,"No current screen request. Nothing captured.");return;}
            String id=d.getId();
            // Decline sets the session to "stopped" only if the same user, pair and generation are
            // still in place when the button is tapped.
            new AlertDialog.Builder(a).setTitle("Parent requests your screen")
                    .setMessage("Your confirmed parent wants to view a live video of the app or screen you choose in Android's next prompt. No microphone or recording. Private content may be visible. A persistent notification and Android indicators stay on. Stop from the notification, app or system controls. Maximum3minutes; direct transport may fail. Do you want to continue to Android consent?")
                    .setNegativeButton("Decline",(b,c)->{if(uid.equals(Cloud.uid())&&pair.equals(p.getString("pair",""))&&generation==p.getLong("accountGeneration",0))Cloud.pair(pair).collection("screenSessions").document(id).update("state","stopped");})
                    .setPositiveButton("Review Android consent",(b,c)->{
                        // The dialog can stay open for a while, so the context is checked again
                        // before the consent screen is launched.
                        if(uid.equals(Cloud.uid())&&pair.equals(p.getString("pair",""))&&generation==p.getLong("accountGeneration",0))
                            a.startActivity(new Intent(a,ScreenConsentActivity.class).putExtra("pair",pair).putExtra("request",id));
                    }).show();
        }).addOnFailureListener(e->show(a,"Could not load screen requests. Nothing captured."));
    }
    public static void stop(Context c){c.stopService(new Intent(c,ScreenShareService.class));}
}
