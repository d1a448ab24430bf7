/* Stand-in for the Android WebRTC library (its native libraries cannot load here): negotiation constraints, none kept. */
package org.webrtc;

public class MediaConstraints {}
