/*
 * Filters history points to finite coordinates, bounded accuracy and a retention window, then
 * sorts them by time and splits them into drawable segments at long time gaps or longitude jumps.
 */
package com.raldelor.safety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Validation and gap segmentation for parent-map history points.
 */
public final class MapHistoryPolicy {
  /**
   * 15 × 60 × 1,000 = 900,000 ms, the largest gap allowed inside one segment.
   */
  public static final long DISCONTINUITY_MS = 15L * 60L * 1_000L;
  /**
   * Points with an accuracy radius above 100 km are rejected.
   */
  public static final double MAX_ACCEPTED_ACCURACY_METRES = 100_000;

  public static final class Point {
    public final double lat;
    public final double lon;
    public final double accuracy;
    public final long time;
    public Point(double lat, double lon, double accuracy, long time) {
      this.lat = lat;
      this.lon = lon;
      this.accuracy = accuracy;
      this.time = time;
    }
  }

  private MapHistoryPolicy() {}

  /**
   * Also rejects a null point and retentionDays outside 1 to 90. With retentionDays 1 and now
   * 100,000,000, oldest is 13,600,000, so time must be above 13,660,000 and at most now.
   */
  public static boolean valid(
      Point point, long now, long retentionDays) {
    if (point == null
        || retentionDays < 1
        || retentionDays > 90
        || !Double.isFinite(point.lat)
        || Math.abs(point.lat) > 90
        || !Double.isFinite(point.lon)
        || Math.abs(point.lon) > 180
        || !Double.isFinite(point.accuracy)
        || point.accuracy < 0
        || point.accuracy > MAX_ACCEPTED_ACCURACY_METRES) return false;
    long oldest = now - retentionDays * 86_400_000L;
    return point.time > oldest + 60_000L && point.time <= now;
  }

  /**
   * A gap of 14 minutes continues the current segment, while 16 minutes starts a new one. A move
   * from longitude 179 to -179 differs by 358 and also starts one. List.sort is stable, so among
   * equal timestamps the earliest-listed point is kept.
   */
  public static List<List<Point>> segments(
      List<Point> values, long now, long retentionDays) {
    List<Point> sanitized = new ArrayList<>();
    for (Point value : values) {
      if (valid(value, now, retentionDays)) sanitized.add(value);
    }
    sanitized.sort(Comparator.comparingLong(value -> value.time));
    List<List<Point>> result = new ArrayList<>();
    List<Point> current = null;
    Point previous = null;
    for (Point value : sanitized) {
      // Points sharing the previous point's timestamp are skipped.
      if (previous != null && value.time == previous.time) continue;
      // A long time gap or a jump of more than 180 degrees longitude starts a new segment.
      if (previous == null
          || value.time - previous.time > DISCONTINUITY_MS
          || Math.abs(value.lon - previous.lon) > 180) {
        current = new ArrayList<>();
        result.add(current);
      }
      current.add(value);
      previous = value;
    }
    return result;
  }
}
