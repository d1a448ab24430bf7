/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the encoder factory, accepted as configuration. */
package org.webrtc;

public class DefaultVideoEncoderFactory { public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {} }
