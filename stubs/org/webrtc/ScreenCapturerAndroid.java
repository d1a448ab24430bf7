/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a screen capturer that accepts the consent intent and start, stop and format changes. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
  private final Intent consent; private CapturerObserver observer; public int width, height, fps; public boolean capturing;
  public ScreenCapturerAndroid(Intent consent, MediaProjection.Callback callback) { this.consent = consent; }
  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
  public void startCapture(int width, int height, int fps) { if (consent == null || observer == null) throw new IllegalStateException("Not initialized"); this.width = width; this.height = height; this.fps = fps; capturing = true; }
  public void changeCaptureFormat(int width, int height, int fps) { this.width = width; this.height = height; this.fps = fps; }
  public void stopCapture() throws InterruptedException { capturing = false; }
  public void dispose() { capturing = false; }
}
