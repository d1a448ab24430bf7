/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the base of a media track. */
package org.webrtc;

public class MediaStreamTrack { private boolean enabled = true; public boolean setEnabled(boolean on) { enabled = on; return true; } public boolean enabled() { return enabled; } public void dispose() {} }
