/* Stand-in for the Android WebRTC library (its native libraries cannot load here): an ICE candidate. */
package org.webrtc;

public class IceCandidate {}
