/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a remote stream. */
package org.webrtc;

public class MediaStream {}
