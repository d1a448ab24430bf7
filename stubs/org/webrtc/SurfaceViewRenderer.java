/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a renderer view that shows nothing. */
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }
  public void init(EglBase.Context context, Object events) {}
  public void setEnableHardwareScaler(boolean enabled) {}
  @Override public void onFrame(VideoFrame frame) {}
  public void release() {}
}
