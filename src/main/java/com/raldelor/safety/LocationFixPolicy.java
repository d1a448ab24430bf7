package com.raldelor.safety;

/** Rejects invalid and implausibly old/future observations before evaluation or transition recording. */
public final class LocationFixPolicy {
    private LocationFixPolicy() {}

    /**
     * Accepts fix times from 24 h before now to 60 s ahead; zero or negative times are rejected.
     */
    public static boolean valid(double lat, double lon, double accuracy, long time, long nowMs) {
        return Double.isFinite(lat) && Math.abs(lat) <= 90
                && Double.isFinite(lon) && Math.abs(lon) <= 180
                && Double.isFinite(accuracy) && accuracy >= 0
                && time > 0 && time >= nowMs - 86400000L && time <= nowMs + 60000L;
    }
}
