/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the capturer's frame observer. */
package org.webrtc;

public interface CapturerObserver { void onFrameCaptured(VideoFrame frame); }
