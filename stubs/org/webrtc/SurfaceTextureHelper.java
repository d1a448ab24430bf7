/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a texture helper with no GL behind it. */
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return new SurfaceTextureHelper(); }
  public void dispose() {}
}
