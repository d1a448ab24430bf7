/*
 * Parent-side viewer that shows a child's shared screen over WebRTC only while the child's consent
 * and the parent link stay confirmed by the server. onCreate builds the UI and checks the request
 * id. It then starts a periodic guard and two Firestore listeners: one on the pair document sets
 * pairVerified, and one on the screenSessions request document supplies the offer, consent and
 * expiry. acceptOffer runs once both listeners agree. It fetches relay servers off the main
 * thread, creates ScreenRtc and passes it the offer, and rtcListener writes the answer back and
 * draws frames. Any failed check or onStop leads to finish, and onDestroy tears everything down.
 */
package com.raldelor.safety;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class ScreenViewActivity extends SafetyActivity {
    /**
     * gen holds the account generation seen at start, and current() compares it on every check.
     * received marks that the offer has already been taken. main holds only expiry timers, which
     * the session listener clears wholesale, while guard holds the 500 ms check and relay retries,
     * so clearing one never cancels the other. closed and pairVerified are volatile because the
     * frame sink reads them off the main thread.
     */
    SurfaceViewRenderer video; TextView status; Handler main=new Handler(Looper.getMainLooper()); ScreenRtc rtc; String uid, pair, request, pendingOffer; long gen; boolean received; int iceAttempts; volatile boolean pairVerified; VideoTrack remoteTrack; VideoSink sink; final AtomicBoolean firstFrame=new AtomicBoolean(); ListenerRegistration watch,pairWatch; volatile boolean closed; Handler guard=new Handler(Looper.getMainLooper());
    /**
     * The request id must be 1–100 letters, digits, underscores or hyphens because it is used as a
     * document id under screenSessions. When the check fails, the method returns before any
     * listener or timer exists, so only the status text changes.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);secureWindow();LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(MainActivity.BG);status=new TextView(this);status.setTextColor(MainActivity.INK);status.setText("Waiting for child consent. No screen is being shown.");root.addView(status);video=new SurfaceViewRenderer(this);root.addView(video,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));Button stop=new Button(this);stop.setText("End screen session");root.addView(stop);stop.setOnClickListener(v->finish());setContentView(root);uid=Cloud.uid();SharedPreferences p=getSharedPreferences("safety",MODE_PRIVATE);gen=p.getLong("accountGeneration",0);pair=getIntent().getStringExtra("pair");request=getIntent().getStringExtra("request");if(!current()||request==null||!request.matches("[A-Za-z0-9_-]{1,100}")){status.setText("Screen sharing disabled or invalid request.");return;}
        // post runs the guard immediately, and it then re-posts itself every 500 ms.
        guard.post(sessionGuard);
        // Cached snapshots are skipped, so only server-confirmed state opens the video or closes the viewer.
        // The session may expire at most 180000 ms (3 minutes) ahead. Each snapshot replaces
        // pending timers with one for its own expiry, e.g. 90 s left posts finish after 90000 ms.
        // The offer is taken only with child consent and state "active", and acceptOffer also
        // waits for pairVerified, so either listener may be the one that starts it.
        try{pairWatch=Cloud.pair(pair).addSnapshotListener(MetadataChanges.INCLUDE,(d,e)->{if(e==null&&d!=null&&d.getMetadata().isFromCache())return;if(e!=null||d==null||!current()||!d.exists()||!uid.equals(d.getString("parent"))||!Boolean.TRUE.equals(d.getBoolean("active"))||!Boolean.TRUE.equals(d.getBoolean("parentOK"))||!Boolean.TRUE.equals(d.getBoolean("childOK"))){pairVerified=false;finish();return;}pairVerified=true;acceptOffer();});watch=Cloud.pair(pair).collection("screenSessions").document(request).addSnapshotListener(MetadataChanges.INCLUDE,(d,e)->{if(e==null&&d!=null&&d.getMetadata().isFromCache())return;if(e!=null||d==null||!current()||!d.exists()||!uid.equals(d.getString("parent"))||d.getTimestamp("expires")==null||d.getTimestamp("expires").toDate().getTime()<=System.currentTimeMillis()||"stopped".equals(d.getString("state"))){finish();return;}long ttl=d.getTimestamp("expires").toDate().getTime()-System.currentTimeMillis();if(ttl>180000){finish();return;}main.removeCallbacksAndMessages(null);main.postDelayed(()->finish(),ttl);String offer=d.getString("offer");if(offer!=null&&!received&&Boolean.TRUE.equals(d.getBoolean("childConsent"))&&"active".equals(d.getString("state"))){pendingOffer=offer;acceptOffer();}});main.postDelayed(()->finish(),180000);
        }catch(Exception x){status.setText("Video setup failed. No connection confirmed.");}}
    /**
     * received is set before the asynchronous relay fetch so that a second snapshot cannot start a
     * second connection. If no servers come back, received is reset and a retry is posted on guard
     * after 3000 ms. For example, the first and second failures bring iceAttempts to 1 and 2, both
     * below 3, so each retries. The third failure brings it to 3, so the method gives up after
     * three fetches. If rtc already exists, the offer goes straight to it.
     */
    void acceptOffer(){if(!current()||!pairVerified||received||pendingOffer==null)return;received=true;if(rtc!=null){try{rtc.receiveOffer(pendingOffer);}catch(Exception x){finish();}return;}new Thread(()->{List servers=ScreenRtc.iceServers(RelayClient.screenIce(ScreenViewActivity.this,pair,request));runOnUiThread(()->{if(!current())return;if(servers==null){if(++iceAttempts<3){received=false;guard.postDelayed(this::acceptOffer,3000);status.setText("Waiting for the screen relay. No direct connection is used.");}else status.setText("Screen relay unavailable. No screen is being shown; no direct connection is used as a substitute.");return;}try{rtc=new ScreenRtc(this,servers,rtcListener);video.init(rtc.eglContext(),null);video.setEnableHardwareScaler(true);rtc.receiveOffer(pendingOffer);}catch(Exception x){status.setText("Video setup failed. No connection confirmed.");}});}).start();}
    /**
     * A failed answer write ends the viewer. The sink drops frames once the viewer is closed or
     * the pair is unverified, and firstFrame changes the status only on the first drawn frame.
     * current() re-reads preferences on each call, so a bumped accountGeneration, a changed pair
     * or role, or a different signed-in user ends the session. onDestroy sets closed first and
     * removes the sink before closing rtc. It writes state "stopped" only if the session listener
     * was registered.
     */
    final ScreenRtc.Listener rtcListener=new ScreenRtc.Listener(){@Override public void localDescription(String t,String sdp){if(current())Cloud.pair(pair).collection("screenSessions").document(request).update("answer",sdp).addOnFailureListener(x->finish());}@Override public void remoteVideo(VideoTrack track){runOnUiThread(()->{if(!current())return;remoteTrack=track;sink=frame->{if(closed||!pairVerified)return;video.onFrame(frame);if(firstFrame.compareAndSet(false,true))runOnUiThread(()->{if(current())status.setText("Child-approved video frame received. No recording. The child can stop any time; a frozen image does not prove continued delivery.");});};track.addSink(sink);status.setText("Video track negotiated. Waiting for a received frame; delivery not confirmed.");});}@Override public void stopped(String reason){runOnUiThread(()->{status.setText(reason);finish();});}};boolean current(){SharedPreferences p=getSharedPreferences("safety",MODE_PRIVATE);return !closed&&!isFinishing()&&uid!=null&&uid.equals(Cloud.uid())&&gen==p.getLong("accountGeneration",0)&&pair!=null&&pair.equals(p.getString("pair",""))&&"Parent".equals(p.getString("role",""));}@Override public void onStop(){super.onStop();finish();}@Override public void onDestroy(){closed=true;guard.removeCallbacksAndMessages(null);main.removeCallbacksAndMessages(null);if(watch!=null)watch.remove();if(pairWatch!=null)pairWatch.remove();if(remoteTrack!=null&&sink!=null)remoteTrack.removeSink(sink);if(rtc!=null)rtc.close();if(video!=null)video.release();if(uid!=null&&uid.equals(Cloud.uid())&&pair!=null&&watch!=null)Cloud.pair(pair).collection("screenSessions").document(request).update("state","stopped");super.onDestroy();}
    // Closes the viewer as soon as account, generation, pair or role stop matching.
    final Runnable sessionGuard=new Runnable(){@Override public void run(){if(!current()){finish();return;}guard.postDelayed(this,500);}};
}
