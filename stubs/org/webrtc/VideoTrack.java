/* Stand-in for the Android WebRTC library (its native libraries cannot load here): a video track that hands frames to its sinks while enabled. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }
  void deliver(VideoFrame frame) { if (enabled()) for (VideoSink s : sinks) s.onFrame(frame); }
}
