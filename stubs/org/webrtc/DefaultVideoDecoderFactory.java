/* Stand-in for the Android WebRTC library (its native libraries cannot load here): the decoder factory, accepted as configuration. */
package org.webrtc;

public class DefaultVideoDecoderFactory { public DefaultVideoDecoderFactory(EglBase.Context context) {} }
