/*
 * Plain JUnit checks, with no Robolectric, of the policy classes: push envelope parsing, the
 * status alert reducer, the geofence state machine, map history segments, the screen-session state
 * machine, the screen-time reducer, validation of fixes, QR offers and phone numbers, inventory
 * diffs and the verification rate limit. Each test passes fixed times and asserts outcomes or the
 * expected exception type.
 */
package com.raldelor.safety;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The pure rules the jobs rest on: their branches and error paths. */
public class RulesTest {
    /**
     * 43 characters is the unpadded Base64url length of 32 bytes; validId at 646 refuses 44
     * characters, and refuses 42 characters followed by "=".
     */
    static final String PAIR = "A".repeat(43);

    static Map<String, String> envelope(String report, String kind) throws Exception {
        StringBuilder hex = new StringBuilder();
        // eventId is the lowercase hex SHA-256 of pairId + ":" + reportId. The map has exactly
        // these four keys.
        for (byte b : MessageDigest.getInstance("SHA-256").digest((PAIR + ":" + report).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        Map<String, String> m = new HashMap<>(); m.put("pairId", PAIR); m.put("reportId", report); m.put("eventId", hex.toString()); m.put("kind", kind); return m;
    }

    static void rejected(Map<String, String> m) { try { PushEnvelope.parse(m); fail("Accepted " + m); } catch (IllegalArgumentException expected) { } }

    @Test public void pushEnvelopeNeedsExactKeysKnownKindAndMatchingEvent() throws Exception {
        assertEquals("r1", PushEnvelope.parse(envelope("r1", "sos")).reportId);
        // An extra key, an unknown kind, uppercase hex, another report's eventId, a short pairId
        // and a null map must each raise IllegalArgumentException.
        Map<String, String> extra = envelope("r1", "sos"); extra.put("lat", "1"); rejected(extra);
        rejected(envelope("r1", "chat"));
        Map<String, String> upper = envelope("r1", "sos"); upper.put("eventId", upper.get("eventId").toUpperCase()); rejected(upper);
        Map<String, String> other = envelope("r1", "sos"); other.put("eventId", envelope("r2", "sos").get("eventId")); rejected(other);
        Map<String, String> shortPair = envelope("r1", "sos"); shortPair.put("pairId", "abc"); rejected(shortPair);
        rejected(null);
    }

    @Test public void statusAlertsFireOnChangesOnly() {
        // stale is 1 ms beyond STALE. With no prior state, a stale report gives not_reporting and
        // a report 1 s old gives none; a second stale report after the stale state gives none; a
        // fresh one gives reporting_resumed.
        long now = 10_000_000L, stale = now - StatusAlertState.STALE - 1;
        assertEquals("not_reporting", StatusAlertState.reduce(null, now, stale, "P111").kind);
        StatusAlertState.Result base = StatusAlertState.reduce(null, now, now - 1000, "P111");
        assertEquals("none", base.kind);
        StatusAlertState.State wasStale = new StatusAlertState.State(stale, true, "P111");
        assertEquals("none", StatusAlertState.reduce(wasStale, now, stale, "P111").kind);
        assertEquals("reporting_resumed", StatusAlertState.reduce(wasStale, now, now - 1000, "P111").kind);
        // A different permissions string with a newer report gives permissions_changed. A report
        // older than the base (2 s versus 1 s) returns the same state object, and so does "X111".
        assertEquals("permissions_changed", StatusAlertState.reduce(base.state, now, now - 500, "A111").kind);
        assertSame(base.state, StatusAlertState.reduce(base.state, now, now - 2000, "A111").state);
        assertSame(base.state, StatusAlertState.reduce(base.state, now, now - 500, "X111").state);
        // A report time 1 ms in the future yields none.
        assertEquals("none", StatusAlertState.reduce(base.state, now, now + 1, "P111").kind);
    }

    @Test public void geofenceNeedsAMinuteOfAgreeingFixesAndReportsOnlyRealChanges() {
        long now = 1_000_000_000L;
        GeofenceState unknown = new GeofenceState(0, 0, 0, false);
        // The first fix at 100, 10, 500, taken 120 s ago, sets the candidate to INSIDE but not the
        // state. A second agreeing fix 59 s ago, 61 s after the first, settles INSIDE; changed
        // stays false because the previous state was UNKNOWN.
        GeofenceState candidate = unknown.next(100, 10, 500, now - 120_000, now);
        assertEquals(GeofenceState.INSIDE, candidate.candidate); assertEquals(GeofenceState.UNKNOWN, candidate.state);
        GeofenceState settled = candidate.next(100, 10, 500, now - 59_000, now);
        assertEquals(GeofenceState.INSIDE, settled.state); assertFalse(settled.changed);
        // At 700, fixes 70 s and 30 s ago only set the candidate; the third, 5 s ago and 65 s
        // after the candidate began, flips the state to OUTSIDE with changed true.
        GeofenceState leaving = settled.next(700, 10, 500, now - 70_000, now).next(700, 10, 500, now - 30_000, now);
        assertEquals(GeofenceState.INSIDE, leaving.state); assertEquals(GeofenceState.OUTSIDE, leaving.candidate);
        GeofenceState left = leaving.next(700, 10, 500, now - 5_000, now);
        assertEquals(GeofenceState.OUTSIDE, left.state); assertTrue(left.changed);
        // 520 with the same values, an accuracy of 250, or a fix 400 s old each leaves the
        // candidate UNKNOWN.
        assertEquals(GeofenceState.UNKNOWN, settled.next(520, 10, 500, now, now).candidate);
        assertEquals(GeofenceState.UNKNOWN, leaving.next(700, 250, 500, now, now).candidate);
        assertEquals(GeofenceState.UNKNOWN, leaving.next(700, 10, 500, now - 400_000, now).candidate);
        // An agreeing fix older than the current candidate, 90 s ago, moves since back to that
        // earlier time.
        assertEquals(now - 90_000, leaving.next(700, 10, 500, now - 90_000, now).since);
        // One degree of latitude at the equator is about 111,195 m, within 1 m.
        assertEquals(111_195, GeofenceState.distance(0, 0, 1, 0), 1);
    }

    static MapHistoryPolicy.Point p(double lon, double accuracy, long time) { return new MapHistoryPolicy.Point(10, lon, accuracy, time); }

    @Test public void mapHistorySortsDropsAndSplitsAtGaps() {
        long now = 100 * 86_400_000L, m = 60_000;
        // The eight points include a repeated time, one with 200 km accuracy, one in the future,
        // one exactly 7 days old, and a pair at ±179° longitude. Four points remain, in three
        // segments of sizes 1, 2 and 1, and the earliest (40 minutes ago) comes first.
        List<List<MapHistoryPolicy.Point>> s = MapHistoryPolicy.segments(Arrays.asList(p(1, 5, now - 20 * m), p(1, 5, now - 40 * m), p(1, 5, now - 20 * m),
                p(1, 200_000, now - 10 * m), p(1, 5, now + m), p(1, 5, now - 7 * 86_400_000L), p(179, 5, now - 18 * m), p(-179, 5, now - 17 * m)), now, 7);
        assertEquals(3, s.size());
        assertEquals(1, s.get(0).size()); assertEquals(2, s.get(1).size()); assertEquals(1, s.get(2).size());
        assertEquals(now - 40 * m, s.get(0).get(0).time);
        // With 91 as the last argument, even a current, accurate point is invalid.
        assertFalse(MapHistoryPolicy.valid(p(1, 5, now), now, 91));
    }

    static ScreenSessionState requested(long now) { return ScreenSessionState.idle().request("p", "c", PAIR, "req-1", now, now + 175_000, 3, true); }

    @Test public void screenSessionNeedsFreshConsentFromTheSameChild() {
        long now = 1_000_000;
        // request, review, childAgrees and systemResult with true gives ACTIVE. Sending is refused
        // at exactly the expiry (now + 175,000) and with 4 in place of 3; a final false gives
        // STOPPED.
        ScreenSessionState active = requested(now).review("c", 3, now, true).childAgrees("c", 3, now, true).systemResult("c", 3, now, true, true);
        assertEquals(ScreenSessionState.Phase.ACTIVE, active.phase);
        assertTrue(active.canSend("c", 3, now, true));
        assertFalse(active.canSend("c", 3, now + 175_000, true));
        assertFalse(active.canSend("c", 4, now, true));
        assertEquals(ScreenSessionState.Phase.STOPPED, requested(now).review("c", 3, now, true).childAgrees("c", 3, now, true).systemResult("c", 3, now, true, false).phase);
        ScreenSessionState consenting = requested(now).review("c", 3, now, true).childAgrees("c", 3, now, true);
        // IllegalStateException is expected for: a result on an already active session, a review
        // by child "x", a review with 2, a review at expiry, agreeing before review, a result
        // while false is passed, and a new request while active.
        for (Runnable bad : new Runnable[]{() -> active.systemResult("c", 3, now, true, true), () -> requested(now).review("x", 3, now, true),
                () -> requested(now).review("c", 2, now, true), () -> requested(now).review("c", 3, now + 175_000, true),
                () -> requested(now).childAgrees("c", 3, now, true), () -> consenting.systemResult("c", 3, now, false, true), () -> active.request("p", "c", PAIR, "r", now, now + 1000, 3, true)})
            try { bad.run(); fail(); } catch (IllegalStateException expected) { }
        // IllegalArgumentException is expected when parent and child match, when the expiry is
        // 180,001 ms ahead, and when the pair id is "short".
        for (Runnable bad : new Runnable[]{() -> ScreenSessionState.idle().request("p", "p", PAIR, "r", now, now + 1000, 3, true),
                () -> ScreenSessionState.idle().request("p", "c", PAIR, "r", now, now + 180_001, 3, true), () -> ScreenSessionState.idle().request("p", "c", "short", "r", now, now + 1000, 3, true)})
            try { bad.run(); fail(); } catch (IllegalArgumentException expected) { }
        // After stop, a fresh request is accepted.
        assertEquals(ScreenSessionState.Phase.REQUESTED, active.stop().request("p", "c", PAIR, "r2", now, now + 1000, 3, true).phase);
    }

    @Test public void screenTimeSumsInteractiveIntervalsAndFlagsBrokenStreams() {
        ScreenTimeReducer r = new ScreenTimeReducer();
        // A second "on" at 150 and a second "off" at 500 are ignored. 100–400 adds 300 ms and
        // 1,000–1,500 (closed by finish) adds 500 ms: 800 ms over 2 segments.
        r.event(100, true, 0, 10_000); r.event(150, true, 0, 10_000); r.event(400, false, 0, 10_000); r.event(500, false, 0, 10_000);
        r.event(1_000, true, 0, 10_000); r.finish(1_500);
        assertEquals(800, r.millis); assertEquals(2, r.segments); assertFalse(r.invalid);
        // An event at 900, earlier than the last one at 1,000, marks the stream invalid.
        r.event(900, true, 0, 10_000); assertTrue(r.invalid);
        ScreenTimeReducer down = new ScreenTimeReducer();
        // shutdown closes the open interval (100–300, 200 ms) but still marks the stream invalid.
        down.event(100, true, 0, 10_000); down.shutdown(300, 0, 10_000);
        assertEquals(200, down.millis); assertTrue(down.invalid);
        // A time of 20,000 is outside the 0–10,000 window, so the stream is marked invalid.
        ScreenTimeReducer outside = new ScreenTimeReducer(); outside.event(20_000, true, 0, 10_000); assertTrue(outside.invalid);
        // startup discards the interval open since 100, so finish adds nothing and the stream is
        // invalid.
        ScreenTimeReducer boot = new ScreenTimeReducer(); boot.event(100, true, 0, 10_000); boot.startup(); boot.finish(500);
        assertEquals(0, boot.millis); assertTrue(boot.invalid);
    }

    @Test public void fixesQrOffersAndNumbersAreChecked() {
        long now = 1_000_000_000L;
        // Latitude 90, longitude -180, accuracy 0 and an age of exactly one day pass. Latitude
        // 90.1, a NaN accuracy, a time 60,001 ms ahead and an age one day plus 1 ms each fail.
        assertTrue(LocationFixPolicy.valid(90, -180, 0, now - 86_400_000L, now));
        assertFalse(LocationFixPolicy.valid(90.1, 0, 1, now, now));
        assertFalse(LocationFixPolicy.valid(0, 0, Double.NaN, now, now));
        assertFalse(LocationFixPolicy.valid(0, 0, 1, now + 60_001, now));
        assertFalse(LocationFixPolicy.valid(0, 0, 1, now - 86_400_001L, now));
        // An expiry exactly 180,000 ms ahead passes and 180,001 fails, as do a token that differs
        // from the id, version v2, and expiry 1,000 with now at 0.
        assertTrue(PairOfferPolicy.validQr("az-safety-pair-v1", PAIR, PAIR, now + 180_000, now));
        assertFalse(PairOfferPolicy.validQr("az-safety-pair-v1", PAIR, PAIR, now + 180_001, now));
        assertFalse(PairOfferPolicy.validQr("az-safety-pair-v1", PAIR, "B".repeat(43), now + 1000, now));
        assertFalse(PairOfferPolicy.validQr("az-safety-pair-v2", PAIR, PAIR, now + 1000, now));
        assertFalse(PairOfferPolicy.validQr("az-safety-pair-v1", PAIR, PAIR, 1000, 0));
        assertFalse(PairOfferPolicy.validId(PAIR + "A")); assertFalse(PairOfferPolicy.validId("A".repeat(42) + "="));
        // Parentheses, spaces and hyphens are stripped and a single leading plus is kept. Null, 2
        // digits, 16 digits, extension text, dots and a double plus are all refused.
        assertEquals("0201234567", EmergencyDraft.number("(020) 123-4567"));
        assertEquals("+123", EmergencyDraft.number("+123"));
        for (String bad : new String[]{null, "12", "1".repeat(16), "020 123 4567 ext 9", "020.123", "++123"})
            try { EmergencyDraft.number(bad); fail(bad); } catch (IllegalArgumentException expected) { }
    }

    @Test public void localInventoryAndVerificationRequestsAreBounded() {
        VisibleInventoryState.Diff d = VisibleInventoryState.compare(Set.of("a.b", "c.d"), VisibleInventoryState.validated(Set.of("c.d", "e.f")));
        // "c.d" is in both sets, so it is in neither diff. Names with no dot, with a semicolon, or
        // starting with a digit are refused.
        assertEquals(Set.of("e.f"), d.newlyVisible); assertEquals(Set.of("a.b"), d.noLongerVisible);
        for (Set<String> bad : List.of(Set.of("nodot"), Set.of("a.b;rm"), Set.of("1a.b")))
            try { VisibleInventoryState.validated(bad); fail(); } catch (IllegalArgumentException expected) { }
        VerificationRequestPolicy policy = new VerificationRequestPolicy();
        // A second start for "u" 59,999 ms after the first is refused and one 60,000 ms after is
        // allowed. "v" is counted separately, and an empty id is refused.
        assertTrue(policy.start("u", 1_000)); assertFalse(policy.start("u", 60_999)); assertTrue(policy.start("v", 2_000)); assertTrue(policy.start("u", 61_000));
        assertFalse(policy.start("", 1_000));
    }
}
