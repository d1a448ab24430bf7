/*
 * Runs the child's side of a WebRTC screen share. It builds a peer connection from validated ICE
 * servers, feeds a MediaProjection capture into a video track, and passes one complete local
 * description to Listener. That description is emitted once, after ICE gathering finishes, by
 * whichever path first finds it ready. Connection loss, Android ending the projection and
 * negotiation failures all report through Listener.stopped. close tears everything down, and the
 * closed flag mutes later callbacks.
 */
package com.raldelor.safety;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** Child-owned video peer using native WebRTC. */
public final class ScreenRtc implements AutoCloseable{
    public interface Listener{ void localDescription(String type,String description);
        void remoteVideo(VideoTrack track); void stopped(String message); }
    final Context context; final Listener listener; final EglBase egl;
    final PeerConnectionFactory factory; final PeerConnection peer; volatile boolean closed;
    SurfaceTextureHelper surfaces; VideoSource source; VideoTrack track; ScreenCapturerAndroid capture;
    boolean descriptionSent; final Object descriptionLock=new Object();
    /**
     * Returns null rather than a partial list when anything is out of bounds: 1 to 8 servers, 1 to
     * 12 URLs each, URLs up to 512 characters, a username up to 512 and a credential of 1 to 2048;
     * a JSON error also yields null.
     */
    public static List<PeerConnection.IceServer> iceServers(JSONArray input){
        if(input==null||input.length()<1||input.length()>8) return null;
        List<PeerConnection.IceServer> out=new ArrayList<>();
        try{ for(int i=0;i<input.length();i++){ JSONObject o=input.getJSONObject(i);
            JSONArray u=o.getJSONArray("urls"); if(u.length()<1||u.length()>12) return null;
            List<String> urls=new ArrayList<>();
            // Accepts only stun:, turn: or turns: URLs with no whitespace and no query other than
            // an optional transport=udp or tcp, such as "turn:host:3478?transport=udp".
            for(int j=0;j<u.length();j++){ String s=u.getString(j); if(s.length()>512||!s.matches("^(stun|turn|turns):[^\\s?]+(:[0-9]{1,5})?(\\?transport=(udp|tcp))?$"))return null;
                urls.add(s); }
            String user=o.optString("username","");String pass=o.optString("credential","");
            if(user.length()>512||pass.length()<1||pass.length()>2048)return null;
            out.add(PeerConnection.IceServer.builder(urls).setUsername(user).setPassword(pass).createIceServer()); }
        }catch(Exception bad){return null;} return out;
    }
    /**
     * If the peer cannot be created, the factory and EGL context are released before throwing.
     */
    public ScreenRtc(Context context, List<PeerConnection.IceServer> servers, Listener listener){
        this.context=context.getApplicationContext(); this.listener=listener;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.context)
                .setEnableInternalTracer(false).createInitializationOptions());
        egl=EglBase.create();
        factory=PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(),true,true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
        PeerConnection.RTCConfiguration config=new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // GATHER_ONCE lets gathering reach COMPLETE, the state that triggers emitDescription
        // below.
        config.continualGatheringPolicy=PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        peer=factory.createPeerConnection(config,new PeerConnection.Observer(){
            // Candidates are not sent one by one; they are carried inside the single description
            // sent after gathering.
            @Override public void onIceCandidate(IceCandidate candidate){ }
            // Data channels opened by the remote side are closed at once.
            @Override public void onDataChannel(DataChannel channel){ channel.close(); }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s){ if(s==PeerConnection.IceGatheringState.COMPLETE)emitDescription(); }
            // FAILED or DISCONNECTED ends the session; no reconnection is attempted.
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){ if(!closed&&(s==PeerConnection.IceConnectionState.FAILED||s==PeerConnection.IceConnectionState.DISCONNECTED))listener.stopped("Video connection lost; session must stop."); }
            @Override public void onAddTrack(RtpReceiver receiver,MediaStream[] streams){ if(!closed&&receiver.track() instanceof VideoTrack)listener.remoteVideo((VideoTrack)receiver.track()); }
            @Override public void onAddStream(MediaStream stream){}
            @Override public void onRemoveStream(MediaStream stream){}
            @Override public void onSignalingChange(PeerConnection.SignalingState s){}
            @Override public void onIceConnectionReceivingChange(boolean receiving){}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates){}
            @Override public void onRenegotiationNeeded(){}
        });
        if(peer==null){factory.dispose();egl.release();throw new IllegalStateException("Video transport unavailable");}
        // Audio is off both ways; bitrate is bounded to 100,000 to 800,000 bps, starting at
        // 400,000.
        peer.setAudioPlayout(false);peer.setAudioRecording(false);peer.setBitrate(100_000,400_000,800_000);
    }
    public EglBase.Context eglContext(){return egl.getEglBaseContext();}
    /**
     * Allowed once per instance with a non-null consent Intent; a second call or a call after
     * close throws.
     */
    public synchronized void captureAfterFreshSystemConsent(Intent consent,int projectedWidth,int projectedHeight){
        if(closed||capture!=null||consent==null)throw new IllegalStateException("Fresh one-use Android consent required");
        surfaces=SurfaceTextureHelper.create("az-visible-screen",egl.getEglBaseContext());
        source=factory.createVideoSource(true);
        capture=new ScreenCapturerAndroid(consent,new MediaProjection.Callback(){
            public void onStop(){if(!closed)listener.stopped("Android ended screen sharing.");}
            public void onCapturedContentResize(int w,int h){if(capture!=null&&w>0&&h>0)resize(w,h);}
        });
        capture.initialize(surfaces,context,source.getCapturerObserver());
        track=factory.createVideoTrack("az-child-screen",source);
        peer.addTrack(track,Collections.singletonList("az-screen"));
        // Starts at the requested size, clamped to at least 1x1, at 8 frames per second.
        capture.startCapture(Math.max(1,projectedWidth),Math.max(1,projectedHeight),8);
    }
    /**
     * Caps the longer side at 720 pixels without enlarging: 1080x2400 gives scale 0.3 and 324x720,
     * while 640x480 stays as is.
     */
    void resize(int width,int height){double scale=Math.min(1d,720d/Math.max(width,height));
        int w=Math.max(1,(int)(width*scale)),h=Math.max(1,(int)(height*scale)); if(capture!=null)capture.changeCaptureFormat(w,h,8);}
    public void offer(){if(closed)throw new IllegalStateException();peer.createOffer(new DescriptionObserver(){public void onCreateSuccess(SessionDescription d){setLocal(d);}},new MediaConstraints());}
    /**
     * The answer is created only after the remote offer is set and the peer is still open.
     */
    public void receiveOffer(String description){remote(SessionDescription.Type.OFFER,description,()->peer.createAnswer(new DescriptionObserver(){public void onCreateSuccess(SessionDescription d){setLocal(d);}},new MediaConstraints()));}
    public void receiveAnswer(String description){remote(SessionDescription.Type.ANSWER,description,()->{});}
    void remote(SessionDescription.Type type,String sdp,Runnable next){
        // Rejects null descriptions, descriptions over 64,000 characters and those not starting
        // with "v=0", before touching the peer.
        if(closed||sdp==null||sdp.length()>64_000||!sdp.startsWith("v=0"))throw new IllegalArgumentException("Invalid video description");
        peer.setRemoteDescription(new DescriptionObserver(){public void onSetSuccess(){if(!closed)next.run();}},new SessionDescription(type,sdp));
    }
    /**
     * If gathering finished before the description was set, this success path emits it; otherwise
     * the gathering callback does.
     */
    void setLocal(SessionDescription description){
        if(closed)return;peer.setLocalDescription(new DescriptionObserver(){public void onSetSuccess(){if(!closed&&peer.iceGatheringState()==PeerConnection.IceGatheringState.COMPLETE)emitDescription();}},description);
    }
    /**
     * Locked with descriptionSent, so the description is emitted at most once even when both paths
     * fire. The lock is not this object's monitor, which close() holds while the peer waits for
     * the signalling thread.
     */
    void emitDescription(){synchronized(descriptionLock){
        // Without a local description, or with one over 64,000 characters, nothing is sent and
        // descriptionSent stays false.
        if(closed||descriptionSent)return; SessionDescription local=peer.getLocalDescription();
        if(local==null||local.description.length()>64_000)return; descriptionSent=true;
        listener.localDescription(local.type.canonicalForm(),local.description);}
    }
    /**
     * closed is set first so teardown callbacks are ignored; capture stops before the peer closes,
     * and the factory and EGL go last. Repeat calls return at once.
     */
    public synchronized void close(){
        if(closed)return;closed=true;
        if(track!=null)track.setEnabled(false);
        if(capture!=null){try{capture.stopCapture();}catch(Exception ignored){}capture.dispose();capture=null;}
        peer.close();peer.dispose();if(track!=null)track.dispose();if(source!=null)source.dispose();
        if(surfaces!=null)surfaces.dispose();factory.dispose();egl.release();
    }
    /**
     * Any create or set failure ends the session through Listener.stopped unless already closed.
     */
    class DescriptionObserver implements SdpObserver{
        public void onCreateSuccess(SessionDescription d){} public void onSetSuccess(){}
        public void onCreateFailure(String m){if(!closed)listener.stopped("Video negotiation failed.");}
        public void onSetFailure(String m){if(!closed)listener.stopped("Video negotiation failed.");}
    }
}
