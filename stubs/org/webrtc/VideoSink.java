/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a video frame consumer. */
package org.webrtc;

public interface VideoSink { void onFrame(VideoFrame frame); }
