/* Stand-in for the Android WebRTC library (its native libraries cannot load here): description callbacks. */
package org.webrtc;

public interface SdpObserver { void onCreateSuccess(SessionDescription description); void onSetSuccess(); void onCreateFailure(String error); void onSetFailure(String error); }
