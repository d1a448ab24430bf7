/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the receiving side of a negotiated track. */
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;
  RtpReceiver(MediaStreamTrack track) { this.track = track; }
  public MediaStreamTrack track() { return track; }
}
