/*
 * Lets a parent define one circular fence per linked pair, has the child approve that exact fence,
 * and then checks the child's location fixes against it to upload entry and exit reports.
 * configure writes the pair's "primary" fence document. consent reads that document from the
 * server and stores its "updated" timestamp and the pair as the approved version in the "safety"
 * preferences. evaluate re-reads the fence on each fix, requires it to still match that approval,
 * advances a stored GeofenceState and adds a transitions document when the state changes. stop
 * clears the opt-in and all stored evaluation keys, and every callback re-checks current() so that
 * results arriving after the user, pair or session changed are dropped.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Visible, explicit, record-only with child opt-in; evaluates only when visible location sharing is active. */
public final class Geofences {
    public static final boolean ENABLED = true;
    private Geofences() {}

    /**
     * Shows a dialog with one Close button, skipped when the activity is finishing so a late
     * callback does not open a window on a closing screen.
     */
    static void msg(Activity a, String t) {
        if (!a.isFinishing()) new AlertDialog.Builder(a).setMessage(t).setPositiveButton("Close", null).show();
    }

    /** Lifecycle/session sentinel against stale callbacks. */
    static boolean current(Context c, String uid, String pair, long session) {
        // Returns true only when a context that is an Activity is neither finishing nor destroyed,
        // the signed-in uid still equals the captured one, the stored pair still equals the
        // captured pair, and accountGeneration is unchanged. A non-Activity context, such as one
        // passed to evaluate, skips the lifecycle part.
        SharedPreferences p = c.getSharedPreferences("safety", Context.MODE_PRIVATE);
        if (c instanceof Activity && (((Activity) c).isFinishing()
                || ((Activity) c).isDestroyed())) return false;
        return uid.equals(Cloud.uid()) && pair.equals(p.getString("pair", ""))
                && session == p.getLong("accountGeneration", 0);
    }

    public static void configure(Activity a) {
        SharedPreferences p = a.getSharedPreferences("safety", Context.MODE_PRIVATE);
        String uid = Cloud.uid(), pair = p.getString("pair", "");
        // The session and pair are captured when the dialog opens, so the Save handler and the
        // write callbacks can detect an account or link change made meanwhile.
        long session = p.getLong("accountGeneration", 0);
        // Only a signed-in user with a selected pair and the stored role "Parent" may configure a
        // fence.
        if (uid.isEmpty() || pair.isEmpty() || !"Parent".equals(p.getString("role", ""))) {
            msg(a, "Select a confirmed child link first.");
            return;
        }
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL);
        EditText label = new EditText(a), lat = new EditText(a), lon = new EditText(a), rad = new EditText(a);
        label.setHint("Place label, up to50 characters");
        lat.setHint("Center latitude"); lon.setHint("Center longitude");
        rad.setHint("Radius100-10000meters");
        // A signed decimal keypad lets negative coordinates such as -33.9 be typed, but the text
        // is still parsed and range-checked on Save.
        for (EditText e : new EditText[]{lat, lon, rad}) e.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        for (EditText e : new EditText[]{label, lat, lon, rad}) l.addView(e);
        new AlertDialog.Builder(a).setTitle("Configure visible child geofence")
                .setMessage("Child must separately opt in. Foreground location updates only, not guaranteed boundary detection. Uncertain fixes cause no transition; first position is a baseline, not an alert. Saves this selected link's one active fence.").setView(l)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", (d, w) -> {
                    try {
                        // parseDouble throws on empty or malformed text, and that lands in the
                        // catch below with the same message as an out-of-range value.
                        final double la = Double.parseDouble(lat.getText().toString());
                        final double lo = Double.parseDouble(lon.getText().toString());
                        final double r = Double.parseDouble(rad.getText().toString());
                        final String name = label.getText().toString().trim();
                        // Accepted ranges: a trimmed label of 1 to 50 characters, latitude within
                        // ±90, longitude within ±180, and a radius from 100 to 10000 inclusive.
                        // isFinite rejects "NaN" and "Infinity", which parseDouble would accept.
                        // For example, a radius of 99.9 fails and 100 passes.
                        if (name.isEmpty() || name.length() > 50 || !Double.isFinite(la) || Math.abs(la) > 90
                                || !Double.isFinite(lo) || Math.abs(lo) > 180
                                || !Double.isFinite(r) || r < 100 || r > 10000) throw new Exception();
                        // The session is checked after validation and before the write, and the
                        // method returns silently if it is stale.
                        if (!current(a, uid, pair, session)) return;
                        Map<String, Object> f = new HashMap<>();
                        f.put("label", name); f.put("lat", la); f.put("lon", lo); f.put("radius", r);
                        // The server timestamp serves as the fence version the child approves, so
                        // any re-save produces a new version, and evaluate then revokes the
                        // child's opt-in until the fence is reviewed again.
                        f.put("enabled", true); f.put("updated", FieldValue.serverTimestamp());
                        // set() replaces the whole "primary" document, so a pair holds a single
                        // fence and each save overwrites every earlier field.
                        Cloud.pair(pair).collection("geofences").document("primary").set(f)
                                .addOnSuccessListener(v -> {
                                    if (current(a, uid, pair, session)) {
                                        msg(a, "Fence saved; child opt-in and visible location service required. No delivery guarantee.");
                                    }
                                })
                                .addOnFailureListener(v -> {
                                    if (current(a, uid, pair, session)) msg(a, "Fence save not confirmed.");
                                });
                    } catch (Exception e) {
                        msg(a, "Enter valid coordinates, a label, and a radius100-10000meters.");
                    }
                }).show();
    }

    public static void consent(Activity a) {
        SharedPreferences p = a.getSharedPreferences("safety", Context.MODE_PRIVATE);
        String uid = Cloud.uid(), pair = p.getString("pair", "");
        long session = p.getLong("accountGeneration", 0);
        // Child-side counterpart of configure: it requires the stored role "Child" and a selected
        // pair.
        if (uid.isEmpty() || pair.isEmpty() || !"Child".equals(p.getString("role", ""))) {
            msg(a, "Select your confirmed parent link first."); return;
        }
        // Source.SERVER skips the local cache, so the child reviews the fence as currently stored,
        // and an offline read ends in the failure listener with nothing enabled.
        Cloud.pair(pair).collection("geofences").document("primary").get(Source.SERVER)
                .addOnSuccessListener(d -> {
                    // A stale session, a missing document or an "enabled" value that is not true
                    // all end with the same message, and nothing is stored.
                    if (!current(a, uid, pair, session) || !d.exists()
                            || !Boolean.TRUE.equals(d.getBoolean("enabled"))) {
                        msg(a, "No active fence available."); return;
                    }
                    new AlertDialog.Builder(a).setTitle("Enable visible boundary reports?")
                            .setMessage("Parent configured: " + d.getString("label") + "\nCenter " + d.getDouble("lat") + ", " + d.getDouble("lon") + "\nRadius " + d.getDouble("radius")
                                    + " meters. Entry/exit reports include coordinates, fix time and accuracy. Evaluation runs only while you separately enable visible parent location sharing. Boundary reports can be delayed or missed.")
                            .setNegativeButton("Not now", null).setPositiveButton("Enable", (x, w) -> {
                                // Checked again at tap time because the dialog can stay open
                                // across an account or link change.
                                if (!current(a, uid, pair, session)) return;
                                // Records which fence version and pair were approved. When
                                // "updated" is absent an empty version is stored, which evaluate
                                // never accepts, because it returns early for fences without that
                                // timestamp.
                                p.edit().putBoolean("geofenceOptIn", true)
                                        .putString("geoApprovedVersion", d.getTimestamp("updated") == null ? ""
                                                : d.getTimestamp("updated").toString())
                                        .putString("geoApprovedPair", pair)
                                        .putString("geofenceStatus", "Consent saved. Start visible parent location sharing separately.").apply();
                            }).show();
                }).addOnFailureListener(v -> msg(a, "Could not read the parent fence. Nothing enabled."));
    }

    public static void stop(Context c) {
        // commit() writes synchronously, so the cleared opt-in and the cleared state are stored
        // before the caller continues. evaluate overwrites the status text right after calling
        // this.
        c.getSharedPreferences("safety", Context.MODE_PRIVATE).edit()
                .putBoolean("geofenceOptIn", false).remove("geoApprovedVersion").remove("geoApprovedPair")
                .remove("geoPair").remove("geoVersion").remove("geoState").remove("geoCandidate")
                .remove("geoSince").remove("geoLastFix")
                .putString("geofenceStatus", "Stopped on this device.").commit();
    }

    /**
     * synchronized covers only the synchronous checks and the start of the read, because the
     * success callback runs later outside the lock. Ordering between fixes is instead enforced by
     * the geoLastFix check.
     */
    public static synchronized void evaluate(final Context c, Location fix) {
        if (fix == null) return;
        // Copies the fix so later changes to the caller's Location object cannot alter the values
        // the asynchronous callback reads.
        fix = new Location(fix);
        final SharedPreferences p = c.getSharedPreferences("safety", Context.MODE_PRIVATE);
        // A fix passes only if LocationFixPolicy accepts it (valid coordinates, non-negative
        // accuracy, a time at most 24 h old and at most 60 s ahead), the child opted in, location
        // sharing is on, it is not from a mock provider, and the role is "Child".
        if (!LocationFixPolicy.valid(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(),
                fix.getTime(), System.currentTimeMillis()) || !p.getBoolean("geofenceOptIn", false)
                || !p.getBoolean("shareLocation", false) || fix.isFromMockProvider()
                || !"Child".equals(p.getString("role", ""))) return;
        final String uid = Cloud.uid(), pair = p.getString("pair", "");
        final long session = p.getLong("accountGeneration", 0);
        if (uid.isEmpty() || pair.isEmpty()) return;
        final Location measured = fix;
        // Each accepted fix triggers a server read of the fence, so the parent's current settings
        // and version are always the ones evaluated.
        Cloud.pair(pair).collection("geofences").document("primary").get(Source.SERVER)
                .addOnSuccessListener(d -> {
                    // Preferences are re-read after the network round trip because opt-in or
                    // sharing may have been turned off while waiting.
                    if (!current(c, uid, pair, session) || !p.getBoolean("geofenceOptIn", false)
                            || !p.getBoolean("shareLocation", false)) return;
                    if (!d.exists() || !Boolean.TRUE.equals(d.getBoolean("enabled"))) return;
                    Double lat = d.getDouble("lat"), lon = d.getDouble("lon"), r = d.getDouble("radius");
                    Timestamp fenceVisibleChange = d.getTimestamp("updated");
                    // Drops fixes that are not newer than the last evaluated one, including
                    // duplicates and out-of-order callbacks. For example, with geoLastFix 1000, a
                    // fix timed 1000 is ignored.
                    if (lat == null || lon == null || r == null || fenceVisibleChange == null
                            || measured.getTime() <= p.getLong("geoLastFix", 0)) return;
                    final String version = fenceVisibleChange.toString();
                    // A fence re-saved by the parent has a new timestamp string, so it no longer
                    // matches the approval, and stop() revokes the opt-in instead of evaluating.
                    if (!version.equals(p.getString("geoApprovedVersion", ""))
                            || !pair.equals(p.getString("geoApprovedPair", ""))) {
                        stop(c);
                        p.edit().putString("geofenceStatus",
                                "Fence changed. Review the new center and radius before enabling again.").apply();
                        return;
                    }
                    // Stored state belongs to one pair and version, and any mismatch restarts from
                    // UNKNOWN. The first evaluation after consent always resets, because stop()
                    // removed geoPair and geoVersion.
                    boolean reset = !pair.equals(p.getString("geoPair", "")) || !version.equals(p.getString("geoVersion", ""));
                    // UNKNOWN with no candidate time forms the baseline state. next receives
                    // distance, fix accuracy, radius, fix time and the current time.
                    GeofenceState m = new GeofenceState(reset ? GeofenceState.UNKNOWN : p.getInt("geoState", GeofenceState.UNKNOWN),
                            reset ? GeofenceState.UNKNOWN : p.getInt("geoCandidate", GeofenceState.UNKNOWN), reset ? 0 : p.getLong("geoSince", 0),
                            false).next(GeofenceState.distance(measured.getLatitude(), measured.getLongitude(),
                            lat, lon), measured.getAccuracy(), r, measured.getTime(), System.currentTimeMillis());
                    // The new state is persisted before any upload, so the state machine advances
                    // and this fix becomes geoLastFix even if the upload later fails.
                    p.edit().putString("geoPair", pair).putString("geoVersion", version)
                            .putInt("geoState", m.state).putInt("geoCandidate", m.candidate)
                            .putLong("geoSince", m.since).putLong("geoLastFix", measured.getTime()).apply();
                    if (!m.changed) return;
                    Map<String, Object> t = new HashMap<>();
                    // INSIDE is reported as entry; any other changed state is reported as exit.
                    t.put("fence", "primary"); t.put("kind", m.state == GeofenceState.INSIDE ? "entry" : "exit");
                    // "observed" is the device fix time, and "received" is filled in by the server
                    // when the write lands.
                    t.put("observed", new Timestamp(new Date(measured.getTime())));
                    t.put("received", FieldValue.serverTimestamp()); t.put("lat", measured.getLatitude());
                    t.put("lon", measured.getLongitude()); t.put("accuracy", (double) measured.getAccuracy());
                    // Checked once more just before the upload, so a report is never added after
                    // the opt-in, sharing or session ended.
                    if (current(c, uid, pair, session) && p.getBoolean("geofenceOptIn", false)
                            && p.getBoolean("shareLocation", false)) Cloud.pair(pair).collection("transitions").add(t)
                            .addOnSuccessListener(x -> {
                                if (current(c, uid, pair, session) && p.getBoolean("geofenceOptIn", false)) {
                                    // Hands the new transition's document id to RelayEventWorker
                                    // with the "geofence" tag only after the add has succeeded.
                                    RelayEventWorker.enqueue(c, pair, x.getId(), "geofence");
                                    p.edit().putString("geofenceStatus", "Boundary report uploaded. No parent push confirmation.").apply();
                                }
                            }).addOnFailureListener(x -> {
                                if (current(c, uid, pair, session) && p.getBoolean("geofenceOptIn", false)) {
                                    p.edit().putString("geofenceStatus", "Boundary report not confirmed. No safety status inferred.").apply();
                                }
                            });
                });
    }
}
