/*
 * Stand-in for the Android WebRTC library (its native libraries cannot load here): a peer that
 * writes offers and answers as SDP text describing the tracks added, completes ICE gathering once
 * the local description is set, and adds a remote video track when a remote description sends video.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public static class IceServer {
    public final List<String> urls; public final String username, password;
    IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
    public static Builder builder(List<String> urls) { return new Builder(urls); }
    public static class Builder {
      private final List<String> urls; private String username = "", password = "";
      Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }
      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers; public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state); void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving); void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate); void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream); void onRemoveStream(MediaStream stream); void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded(); void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
  }

  private final RTCConfiguration config; private final Observer observer;
  private final List<String> sending = new ArrayList<>();
  private SessionDescription local, remote; private IceGatheringState gathering = IceGatheringState.NEW; private boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) { this.config = config; this.observer = observer; }

  public void setAudioPlayout(boolean playout) {}

  public void setAudioRecording(boolean recording) {}

  /**
   * Unlike the library, where a null leaves that limit unset, this stub unboxes all three values,
   * so any null throws NullPointerException; otherwise it returns true only when min ≤ current ≤
   * max.
   */
  public boolean setBitrate(Integer min, Integer current, Integer max) { return min <= current && current <= max; }

  /**
   * Returns a boolean where the library returns an RtpSender, and records every track as video
   * whatever its kind.
   */
  public boolean addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (closed) return false;
    sending.add(String.join(" ", streamIds) + " video" + sending.size());
    observer.onRenegotiationNeeded();
    return true;
  }

  private static String sdp(List<String> media) {
    StringBuilder s = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int i = 0; i < media.size(); i++) {
      String[] m = media.get(i).split(" ", 2);
      s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=").append(m[0])
          .append("\r\n").append(m.length > 1 ? "a=msid:" + m[1] + "\r\n" : "").append("a=rtpmap:96 VP8/90000\r\n");
    }
    return s.toString();
  }

  public void createOffer(SdpObserver done, MediaConstraints constraints) {
    if (closed) { done.onCreateFailure("closed"); return; }
    List<String> media = new ArrayList<>();
    for (String track : sending) media.add("sendonly " + track);
    done.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(media)));
  }

  /** Answers each video section of the remote offer; with no track of its own this side only receives. */
  public void createAnswer(SdpObserver done, MediaConstraints constraints) {
    if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) { done.onCreateFailure("No remote offer"); return; }
    List<String> media = new ArrayList<>();
    int sections = remote.description.split("m=video", -1).length - 1;
    for (int i = 0; i < sections; i++) media.add(i < sending.size() ? "sendrecv " + sending.get(i) : "recvonly");
    done.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(media)));
  }

  public void setLocalDescription(SdpObserver done, SessionDescription description) {
    if (closed || description == null) { done.onSetFailure("closed"); return; }
    local = description;
    // Gathering here passes GATHERING then COMPLETE at once on the caller's thread and never calls
    // onIceCandidate, unlike the library, which gathers asynchronously.
    gathering = IceGatheringState.GATHERING; observer.onIceGatheringChange(gathering);
    gathering = IceGatheringState.COMPLETE; observer.onIceGatheringChange(gathering);
    done.onSetSuccess();
  }

  public void setRemoteDescription(SdpObserver done, SessionDescription description) {
    if (closed || description == null || !description.description.startsWith("v=0")) { done.onSetFailure("Invalid description"); return; }
    remote = description;
    for (String section : description.description.split("m=video"))
      if (section.contains("a=sendonly") || section.contains("a=sendrecv")) observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
    done.onSetSuccess();
  }

  public IceGatheringState iceGatheringState() { return gathering; }

  /** After gathering, the description carries one relay candidate per TURN address configured. */
  public SessionDescription getLocalDescription() {
    if (local == null || gathering != IceGatheringState.COMPLETE) return local;
    StringBuilder s = new StringBuilder(local.description); int n = 0;
    for (IceServer server : config.iceServers) for (String url : server.urls)
      if (url.startsWith("turn")) s.append("a=candidate:").append(++n).append(" 1 udp 2 ").append(url.replaceFirst("^turns?:", "").replaceFirst("[?:].*", "")).append(" 3478 typ relay\r\n");
    return new SessionDescription(local.type, s.toString());
  }

  public void close() { closed = true; }

  public void dispose() { closed = true; }
}
