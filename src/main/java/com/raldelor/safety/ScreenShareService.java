/*
 * Foreground service that captures the child's screen after Android's media-projection consent and
 * streams it through ScreenRtc. onStartCommand checks the intent, lock state and local identity,
 * then posts a notification with a Stop action, registers a screen-off receiver and starts a 500
 * ms guard. It then confirms the link and the session on the server before it calls begin().
 * begin() fetches ICE servers off the main thread, and startRtc() starts capture, publishes the
 * offer and watches the link and session documents for changes and for the answer. Any failed
 * check calls stopSelf(), and onDestroy() tears everything down and marks the session stopped.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public final class ScreenShareService extends Service {
    /**
     * started makes the service single-use, so a second start command stops it. answered ensures
     * the answer is applied only once. closing makes current() false during teardown.
     */
    Handler main=new Handler(Looper.getMainLooper());boolean started,answered,closing;
    /**
     * expires stays 0 until the session is read, and the guard treats 0 as no deadline yet.
     */
    String uid,pair,request;long generation,expires;ScreenRtc rtc;
    ListenerRegistration sessionWatch,pairWatch;BroadcastReceiver locked;
    /**
     * Reschedules itself every 500 ms on the main looper and stops the service once the context
     * changes or the session deadline passes.
     */
    final Runnable sessionGuard=new Runnable(){public void run(){
        if(current() && (expires<=0 || System.currentTimeMillis()<expires)){main.postDelayed(this,500);} else stopSelf();}};

    /**
     * Compares the values captured at start with the signed-in user and the stored pair and
     * generation, and also requires the Child role.
     */
    boolean current(){SharedPreferences p=getSharedPreferences("safety",MODE_PRIVATE);
        return !closing && uid!=null && uid.equals(Cloud.uid()) && pair!=null && pair.equals(p.getString("pair","")) &&
                generation==p.getLong("accountGeneration",0)&&"Child".equals(p.getString("role",""));}

    public int onStartCommand(Intent intent,int f,int id){
        // A null intent, the notification's STOP action, or any start after the first one ends the
        // service.
        if(intent==null || "STOP".equals(intent.getAction()) || started){stopSelf();return START_NOT_STICKY;}started=true;
        uid=intent.getStringExtra("uid");pair=intent.getStringExtra("pair");request=intent.getStringExtra("request");
        // A missing extra gives -1, which fails current() unless the stored generation is also -1.
        generation=intent.getLongExtra("generation",-1);
        Intent projection=Build.VERSION.SDK_INT>=33?intent.getParcelableExtra("consent",Intent.class):intent.getParcelableExtra("consent");
        // Sharing is refused while the device is locked. The request id must be 1 to 100 letters,
        // digits, underscores or hyphens, and the consent result must be RESULT_OK.
        if(((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()||!current()||request==null||!request.matches("[A-Za-z0-9_-]{1,100}")
                ||projection==null||intent.getIntExtra("resultCode",0)!=Activity.RESULT_OK){stopSelf();return START_NOT_STICKY;}
        NotificationManager n=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        n.createNotificationChannel(new NotificationChannel("screen","Visible screen sharing",NotificationManager.IMPORTANCE_LOW));
        // The Stop action sends the STOP action back to this service, and onStartCommand answers
        // it with stopSelf().
        PendingIntent stop=PendingIntent.getService(this,78,new Intent(this,ScreenShareService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);
        Notification note=new Notification.Builder(this,"screen").setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("AZ Safety: screen sharing active").setContentText("Your screen may be visible to your confirmed parent. Tap Stop.")
                .setOngoing(true).addAction(new Notification.Action.Builder(null,"Stop sharing",stop).build()).build();
        // The service must be in the foreground with the media-projection type before capture
        // starts, so a failure here ends the session.
        try{startForeground(78,note,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);}
        catch(Exception e){stopSelf();return START_NOT_STICKY;}
        // Turning the screen off ends sharing.
        locked=new BroadcastReceiver(){public void onReceive(Context c,Intent i){stopSelf();}};
        registerReceiver(locked,new IntentFilter(Intent.ACTION_SCREEN_OFF));main.post(sessionGuard);
        DocumentReference ref=Cloud.pair(pair).collection("screenSessions").document(request);
        // The link is checked on the server first, and only then the session, so an inactive link
        // never reaches the session checks.
        Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(p->{
            if(!validPair(p)){stopSelf();return;}
            ref.get(Source.SERVER).addOnSuccessListener(d->{Timestamp exp=d.getTimestamp("expires");
                if(!current() || !d.exists()||!uid.equals(d.getString("child"))||!Boolean.TRUE.equals(d.getBoolean("childConsent"))||!"approved".equals(d.getString("state"))||exp==null){stopSelf();return;}
                // The remaining time must fall within (0, 180 000] ms. For example, a session
                // written 5 s ago with a 175 s expiry leaves 170 000 ms, which is also the delay
                // for the hard stop.
                expires=exp.toDate().getTime();long remaining=expires-System.currentTimeMillis();
                if(remaining<=0||remaining>180_000){stopSelf();return;}
                main.postDelayed(()->stopSelf(),remaining);begin(projection,ref);
            }).addOnFailureListener(e->stopSelf());}).addOnFailureListener(e->stopSelf());
        return START_NOT_STICKY;
    }
    boolean validPair(DocumentSnapshot p){return current()&&p.exists()&&uid.equals(p.getString("child"))&&Boolean.TRUE.equals(p.getBoolean("active"))&&Boolean.TRUE.equals(p.getBoolean("parentOK"))&&Boolean.TRUE.equals(p.getBoolean("childOK"));}
    void begin(Intent projection,DocumentReference ref){
        if(!current())return;
        // The ICE lookup runs on a new thread. Its result is posted back to the main looper, where
        // current() is checked again, and a null list stops the service.
        new Thread(()->{
        List<PeerConnection.IceServer>ice=ScreenRtc.iceServers(RelayClient.screenIce(this,pair,request));
        main.post(()->{if(!current())return;
        if(ice==null){stopSelf();return;}startRtc(projection,ref,ice);});
        }).start();
    }
    void startRtc(Intent projection,DocumentReference ref,List<PeerConnection.IceServer>ice){
        if(!current())return;try{
        rtc=new ScreenRtc(this,ice,new ScreenRtc.Listener(){
            public void localDescription(String type,String sdp){
                if(!current())return;Map<String,Object>m=new HashMap<>();m.put("offer",sdp);m.put("state","active");
                ref.update(m).addOnFailureListener(e->stopSelf());}
            public void remoteVideo(VideoTrack t){ // child never receives; receipt is invalid
                stopSelf();}
            public void stopped(String r){main.post(()->stopSelf());}});
        Rect bounds;
        if(Build.VERSION.SDK_INT>=30) bounds=((WindowManager)getSystemService(WINDOW_SERVICE)).getMaximumWindowMetrics().getBounds();
        else{DisplayMetrics m=new DisplayMetrics();((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
             bounds=new Rect(0,0,m.widthPixels,m.heightPixels);}
        // The longest side is capped at 720 px and the image is never scaled up. For example,
        // 1080x2400 gives a scale of 0.3, so capture is 324x720.
        double scale=Math.min(1.0,720.0/Math.max(bounds.width(),bounds.height()));
        rtc.captureAfterFreshSystemConsent(projection,(int)(bounds.width()*scale),(int)(bounds.height()*scale));
        // The offer produces localDescription, which writes the SDP and sets the state to
        // "active".
        rtc.offer();
        // Cached snapshots are skipped, so only server-confirmed link or session state stops
        // sharing.
        pairWatch=Cloud.pair(pair).addSnapshotListener(MetadataChanges.INCLUDE,(p,e)->{
            // Because && binds before ||, an error or a null snapshot always stops the service. An
            // invalid link stops it only when the snapshot came from the server.
            if(e!=null||p==null||!p.getMetadata().isFromCache()&&!validPair(p))stopSelf();});
        sessionWatch=ref.addSnapshotListener(MetadataChanges.INCLUDE,(d,e)->{
            if(e==null&&d!=null&&d.getMetadata().isFromCache())return;Timestamp exp=d==null?null:d.getTimestamp("expires");
            // The expiry must still equal the value read at start, and the state must stay
            // "active" or "approved". Any other change or a passed deadline stops sharing.
            if(e!=null||d==null||!current()||!d.exists()||!uid.equals(d.getString("child"))||!Boolean.TRUE.equals(d.getBoolean("childConsent"))||!("active".equals(d.getString("state"))||"approved".equals(d.getString("state")))||exp==null||exp.toDate().getTime()!=expires||System.currentTimeMillis()>=expires){stopSelf();return;}
            String a=d.getString("answer");
            // Only the first answer is applied, and later updates to the document are ignored.
            if(a!=null&&!answered){answered=true;try{rtc.receiveAnswer(a);}catch(Exception x){stopSelf();}}
        });
        // The screenSharing flag is set only after setup succeeds, and onDestroy clears it.
        getSharedPreferences("safety",MODE_PRIVATE).edit().putBoolean("screenSharing",true).apply();
        }catch(Exception e){stopSelf();}
    }
    /**
     * closing is set first so that any callback during teardown sees current() as false. Removing
     * all handler callbacks cancels both the guard and the hard stop.
     */
    public void onDestroy(){closing=true;main.removeCallbacksAndMessages(null);if(sessionWatch!=null)sessionWatch.remove();if(pairWatch!=null)pairWatch.remove();if(locked!=null)try{unregisterReceiver(locked);}catch(Exception e){}
        if(rtc!=null){rtc.close();rtc=null;}
        getSharedPreferences("safety",MODE_PRIVATE).edit().putBoolean("screenSharing",false).apply();
        // The session is marked "stopped" only while the same user is still signed in.
        if(uid!=null&&uid.equals(Cloud.uid())&&pair!=null&&request!=null)Cloud.pair(pair).collection("screenSessions").document(request).update("state","stopped");
        stopForeground(true);super.onDestroy();}
    public IBinder onBind(Intent i){return null;}
}
