/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a data channel that only closes. */
package org.webrtc;

public class DataChannel { public void close() {} }
