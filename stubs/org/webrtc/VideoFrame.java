/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a video frame. */
package org.webrtc;

public class VideoFrame {}
