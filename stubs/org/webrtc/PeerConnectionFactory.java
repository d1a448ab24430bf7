/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the factory that makes peers, sources and tracks. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context context) { return new Builder(); }
    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }
  public static class Builder {
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }
  /**
   * Does nothing in this stub, unlike the library, which loads its native code here before any
   * factory is built.
   */
  public static void initialize(InitializationOptions options) {}
  public static Builder builder() { return new Builder(); }
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) { return new PeerConnection(config, observer); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { VideoTrack track = new VideoTrack(); source.tracks.add(track); return track; }
  public void dispose() {}
}
