/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a GL context holder with nothing to hold. */
package org.webrtc;

public class EglBase {
  public interface Context {}
  private final Context context = new Context() {};
  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
  public void release() {}
}
