/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a screen capturer that accepts the consent intent and start, stop and format changes; it captures nothing. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
  private final Intent consent; private CapturerObserver observer;
  public ScreenCapturerAndroid(Intent consent, MediaProjection.Callback callback) { this.consent = consent; }
  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
  public void startCapture(int width, int height, int fps) { if (consent == null || observer == null) throw new IllegalStateException("Not initialized"); }
  public void changeCaptureFormat(int width, int height, int fps) {}
  public void stopCapture() throws InterruptedException {}
  public void dispose() {}
}
