/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a video source whose observer hands frames to its tracks. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource {
  final List<VideoTrack> tracks = new ArrayList<>();
  public CapturerObserver getCapturerObserver() { return frame -> { for (VideoTrack t : new ArrayList<>(tracks)) t.deliver(frame); }; }
  public void dispose() { tracks.clear(); }
}
