package com.raldelor.safety;

import java.util.HashMap;
import java.util.Map;

/** At most one verification email a minute per account, timed on the monotonic clock. */
public final class VerificationRequestPolicy {
    private final Map<String, Long> started = new HashMap<>();

    /** Refuses an empty uid, and a second start for the same uid within 60 s. */
    public synchronized boolean start(String uid, long elapsedRealtime) {
        Long last = uid == null ? null : started.get(uid);
        if (uid == null || uid.isEmpty() || (last != null && elapsedRealtime - last < 60_000L)) return false;
        started.put(uid, elapsedRealtime); return true;
    }
}
