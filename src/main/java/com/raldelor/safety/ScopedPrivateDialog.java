/*
 * Displays a restored SOS text in a secure dialog and wipes it once the local link, the server
 * copy of the pair document or the retention window stops allowing it. show checks local state and
 * computes the hard expiry, then opens the dialog with a placeholder. Three things can clear the
 * text: a one-second poll, a delayed clear at expiry and a Firestore snapshot listener. The text
 * appears only after a server-confirmed snapshot passes every check. The dismiss listener cancels
 * the poll and timer and detaches the listener.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;

import java.util.Objects;

/** Shows SOS content only while the local link and the confirmed pair document remain valid. */
public final class ScopedPrivateDialog {
    private ScopedPrivateDialog() { }
    public static void show(final Activity activity, final String uid, final String pair,
            final long generation, Long retention, final long createdAt, final String title,
            final String restored) {
        // SosReports.current must pass and retention must be 1 to 90 days; a null or out-of-range
        // value returns without showing anything.
        if (!SosReports.current(activity, uid, pair, generation) || retention == null
                || retention < 1 || retention > 90) return;
        // For example, 7 days adds 604,800,000 ms to createdAt, and remaining is the time left
        // until then.
        long hardExpiry = createdAt + retention * 86_400_000L;
        long remaining = hardExpiry - System.currentTimeMillis();
        if (createdAt <= 0 || remaining <= 0) return;
        final TextView text = new TextView(activity);
        text.setText("Rechecking access before displaying private reports.");
        text.setPadding(24, 16, 24, 16);
        text.setTextIsSelectable(true);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(text);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setView(scroller).setPositiveButton("Close", null).create();
        final Handler main = new Handler(Looper.getMainLooper());
        // One-element arrays let the lambdas below share and update these values.
        final ListenerRegistration[] listener = new ListenerRegistration[1];
        final boolean[] cleared = new boolean[1];
        final boolean[] rendered = new boolean[1];
        // cleared is set first so no later snapshot can restore the text, then the listener is
        // detached.
        final Runnable clear = () -> { cleared[0] = true;
            text.setText("Private reports cleared. Refresh from the current confirmed link.");
            if (listener[0] != null) { listener[0].remove(); listener[0] = null; } };
        // Reposts itself every second until the dialog closes or the local check fails, which
        // clears and dismisses.
        Runnable poll = new Runnable() { @Override public void run() {
            if (!dialog.isShowing()) return;
            if (!SosReports.current(activity, uid, pair, generation)) { clear.run(); dialog.dismiss(); return; }
            main.postDelayed(this, 1_000); } };
        dialog.setOnDismissListener(ignored -> { main.removeCallbacksAndMessages(null);
            if (listener[0] != null) listener[0].remove(); listener[0] = null; text.setText("");
            if (activity instanceof SafetyActivity) ((SafetyActivity)activity).untrackPrivateDialog(dialog); });
        if (activity instanceof SafetyActivity) ((SafetyActivity)activity).trackPrivateDialog(dialog);
        dialog.show();
        // FLAG_SECURE keeps the dialog window out of screenshots and non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        main.post(poll);
        // Clears the text exactly at the hard expiry even if no snapshot arrives.
        main.postDelayed(clear, remaining);
        listener[0] = Cloud.pair(pair).addSnapshotListener(MetadataChanges.INCLUDE, (link, error) -> {
            if (!dialog.isShowing() || cleared[0]) return;
            // Cached snapshots are ignored until the server has confirmed the link once.
            if (error == null && link != null && link.getMetadata().isFromCache() && !rendered[0]) return;
            // An error, a cached snapshot after the first render, or any mismatch in parent,
            // active, both OK flags, retention or time clears the text for good.
            if (error == null && link != null && !link.getMetadata().isFromCache()
                    && SosReports.current(activity, uid, pair, generation) && link.exists()
                    && uid.equals(link.getString("parent")) && Boolean.TRUE.equals(link.getBoolean("active"))
                    && Boolean.TRUE.equals(link.getBoolean("parentOK"))
                    && Boolean.TRUE.equals(link.getBoolean("childOK"))
                    && Objects.equals(retention, link.getLong("retentionDays"))
                    && System.currentTimeMillis() < retention * 86_400_000L + createdAt) {
                rendered[0] = true; text.setText(restored); }
            else { clear.run(); }
        });
    }
}
