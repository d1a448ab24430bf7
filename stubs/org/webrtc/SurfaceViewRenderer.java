/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a renderer view that shows nothing but counts frames. */
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
  public int frames;
  public SurfaceViewRenderer(Context context) { super(context); }
  public void init(EglBase.Context context, Object events) {}
  public void setEnableHardwareScaler(boolean enabled) {}
  @Override public void onFrame(VideoFrame frame) { frames++; }
  public void release() {}
}
