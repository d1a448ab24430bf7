/*
 * Screen that creates, shows and confirms a link between a parent account and a child account,
 * stored as one document in the "pairs" collection. A parent with a verified email can generate a
 * QR that encodes a fresh offer id and can page through existing links. When the screen is opened
 * with an "id" extra, from a scan or a link button, it subscribes to that document instead. The
 * snapshot listener rebuilds a status area on each server-confirmed snapshot and offers claim,
 * confirm, retention, select or unlink actions, depending on whether the user is the parent, the
 * child, or an unclaimed child. Every async callback first checks current() and that the id it
 * started for is still the one shown, so results for an older offer, account or role are dropped.
 */
package com.raldelor.safety;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PairActivity extends SafetyActivity {
    /**
     * root holds the whole page; status is created once by inspect(), and from then on button()
     * and line() write into it, so each snapshot can clear it with removeAllViews().
     */
    LinearLayout root, status;
    ImageView offerImage;
    /**
     * Snapshot listener for the pair document being shown; inspect() replaces it and onDestroy()
     * removes it.
     */
    ListenerRegistration listener;
    /**
     * id is the offer currently shown and is reassigned by create(); account, accountGeneration
     * and role are the identity captured at open, which current() compares against.
     */
    String id, account;
    long accountGeneration;
    String role;
    /**
     * Re-entry guards: creating blocks a second offer write while one is in flight, and linksBusy
     * blocks a second page query.
     */
    boolean creating, linksBusy;
    /**
     * linksLoaded counts every returned document, skipped ones included, and linksCursor is the
     * last one, used with startAfter for the next page.
     */
    int linksLoaded;
    DocumentSnapshot linksCursor;
    Button moreLinks;

    // True only while the screen is alive and still belongs to the account, generation and role it was opened with.
    boolean current() {
        // Preferences are re-read on every call, so a sign-out, account switch or role change made
        // elsewhere invalidates any pending callback.
        return !isFinishing() && !isDestroyed() && account != null && account.equals(Cloud.uid())
                && accountGeneration == getSharedPreferences("safety", MODE_PRIVATE).getLong("accountGeneration", 0)
                && role.equals(getSharedPreferences("safety", MODE_PRIVATE).getString("role", ""));
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The identity is captured before any UI is built, so later callbacks can detect that it
        // changed.
        account = Cloud.uid();
        accountGeneration = getSharedPreferences("safety", MODE_PRIVATE).getLong("accountGeneration", 0);
        role = getSharedPreferences("safety", MODE_PRIVATE).getString("role", "");
        id = getIntent().getStringExtra("id");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 70, 32, 24);
        root.setBackgroundColor(MainActivity.BG);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        line("AZ Safety · pairing", 24);
        line("Internet, your approval and the other device's approval are required. No monitoring until both agree.", 14);
        // An empty uid is treated as signed out, and nothing else is built.
        if (Cloud.uid().isEmpty()) {
            line("Sign in first. A separate account is needed on each device.", 16);
            return;
        }
        // An id extra must pass the 43-character check before any document is read.
        if (id != null) {
            if (!PairOfferPolicy.validId(id)) {
                line("Invalid pairing identifier. No connection made.", 16);
                return;
            }
            inspect();
        } else if (!role.equals("Parent")) line("Scan a parent's QR from Child Home.",16);
        else if (!Cloud.verified()) line("Verify the parent email before creating a QR. Open account settings to refresh.",16);
        else {
            button("Generate 3-minute pairing QR", this::create);
            moreLinks = new Button(this); moreLinks.setText("Load linked devices"); root.addView(moreLinks);
            moreLinks.setOnClickListener(v -> loadLinks());
            loadLinks();
        }
    }
    void loadLinks() {
        // The cap is checked before querying: at 25 per page, eight full pages reach 200, and the
        // button is then disabled for good.
        if (!current() || linksBusy || !"Parent".equals(role)) return; if (linksLoaded >= 200) { moreLinks.setEnabled(false); moreLinks.setText("200-link review limit reached, not a complete account listing"); return; }
        linksBusy = true; moreLinks.setEnabled(false);
        // Ordering by document id gives a stable order, so startAfter(linksCursor) resumes right
        // after the previous page's last document. Source.SERVER keeps cached results out of the
        // list.
        Query q = Cloud.db().collection("pairs").whereEqualTo("parent", account).orderBy(FieldPath.documentId()).limit(25);
        if (linksCursor != null) q = q.startAfter(linksCursor);
        q.get(Source.SERVER).addOnSuccessListener(results -> {
            if (!current()) return; linksBusy = false;
            for (DocumentSnapshot d : results.getDocuments()) {
                linksLoaded++; linksCursor = d; String child = d.getString("child"); String pairId = d.getId();
                // Invalid ids are still counted and still move the cursor, so they are skipped
                // without being fetched again.
                if (!PairOfferPolicy.validId(pairId)) continue;
                Button b = new Button(this);
                b.setText("Open link · " + pairId.substring(0, 6) + " · " + (child != null && !child.isEmpty() ? "child claimed" : "waiting"));
                // Each link button goes just above moreLinks, so the load button stays last.
                // indexOfChild gives -1 if moreLinks is absent, and Math.max turns that into 0.
                root.addView(b, Math.max(0, root.indexOfChild(moreLinks)));
                b.setOnClickListener(x -> { if (current()) startActivity(new Intent(this, PairActivity.class).putExtra("id", pairId)); });
            }
            // Only a full page of 25 allows another fetch; a short page of, say, 10 ends paging.
            // For example, three full pages give linksLoaded 75 and more true.
            boolean more = results.size() == 25 && linksLoaded < 200;
            moreLinks.setEnabled(more); moreLinks.setText(linksLoaded >= 200 ? "200-link review limit reached, not a complete account listing" : more ? "Load next25 links" : "Reached end of returned links (" + linksLoaded + ")");
        }).addOnFailureListener(e -> { if (!current()) return; linksBusy = false; moreLinks.setEnabled(true); moreLinks.setText("Retry linked-device page"); line("Cannot load this link page. Existing results may be incomplete; no missing-device conclusion.", 14); });
    }

    void create() {
        if (!current() || creating) return; creating = true;
        // Assigning id at once makes any earlier offer stale, because its callbacks then fail the
        // offerId.equals(id) or bound() check. The old listener, status messages and QR are
        // removed before the write.
        String offerId = Cloud.capability(); id = offerId;
        if (listener != null) { listener.remove(); listener = null; }
        if (status != null) status.removeAllViews();
        if (offerImage != null) { root.removeView(offerImage); offerImage = null; }
        // 175000 ms is 2 min 55 s, which is 5 s under the 180_000 ms ceiling that
        // PairOfferPolicy.validQr accepts.
        long expires = System.currentTimeMillis() + 175000;
        Map<String, Object> values = new HashMap<>();
        values.put("parent", Cloud.uid());
        // child starts as an empty string, and the snapshot handler offers a claim only while it
        // is exactly empty; both approval flags start false.
        values.put("child", "");
        values.put("parentOK", false);
        values.put("childOK", false);
        values.put("active", true);
        values.put("expires", new Timestamp(new Date(expires)));
        values.put("created", FieldValue.serverTimestamp());
        values.put("retentionDays", 7);
        values.put("label", "Child device");
        Cloud.pair(offerId).set(values).addOnSuccessListener(done -> {
            creating = false;
            // creating is cleared before the staleness check, so even a stale write frees the
            // guard. A success for an offer no longer shown draws nothing.
            if (!current() || !offerId.equals(id)) return;
            try {
                JSONObject object = new JSONObject();
                object.put("type", "az-safety-pair-v1");
                object.put("offerId", offerId);
                // token carries the same value as offerId, which validQr requires through
                // id.equals(token).
                object.put("token", offerId);
                object.put("expiresAt", expires);
                BitMatrix m = new MultiFormatWriter().encode(object.toString(), BarcodeFormat.QR_CODE, 700, 700);
                Bitmap b = Bitmap.createBitmap(700, 700, Bitmap.Config.RGB_565);
                // Each module of the 700x700 matrix becomes one pixel; RGB_565 is enough because
                // only black and white are drawn.
                for (int y = 0; y < 700; y++) for (int x = 0; x < 700; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                if (offerImage != null) root.removeView(offerImage); offerImage = new ImageView(this);
                offerImage.setContentDescription("Private time-limited AZ Safety pairing QR");
                offerImage.setImageBitmap(b); root.addView(offerImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 650));
                // The rendered view is captured so the timer removes only this QR. If create() has
                // since replaced offerImage, the old timer does nothing.
                ImageView rendered = offerImage;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isDestroyed() && offerImage == rendered) { root.removeView(rendered); offerImage = null; if (bound(offerId)) line("QR display expired. Server checks remain authoritative; generate a new offer if still unpaired.", 14); }
                }, Math.max(0, Math.min(175000, expires - System.currentTimeMillis())));
                line("QR expires in about 3 minutes. Keep it private. Open the claimed link below to confirm both identities.", 14);
                // Subscribing to the new offer lets the parent see the child's claim and approvals
                // as they happen.
                inspect();
            } catch (Exception e) { line("QR rendering failed.", 14); }
        }).addOnFailureListener(e -> { creating = false; if (current() && offerId.equals(id)) line("Pairing offer not created. Verify email and connection.", 14); });
    }

    boolean bound(String offerId) { return current() && offerId.equals(id); }
    void inspect() {
        // bound fixes the id this subscription serves. Every callback checks bound(bound), so a
        // listener for an earlier offer ignores its results once id changes.
        if (!PairOfferPolicy.validId(id)) return; String bound = id;
        if (listener != null) listener.remove();
        // status is created once and appended below everything already on the page.
        if (status == null) { status = new LinearLayout(this); status.setOrientation(LinearLayout.VERTICAL); root.addView(status); }
        // MetadataChanges.INCLUDE makes the listener fire again when the server confirms a cached
        // snapshot, which the isFromCache branch below relies on.
        listener = Cloud.pair(bound).addSnapshotListener(MetadataChanges.INCLUDE, (s, e) -> {
            // The status area is rebuilt from scratch on each snapshot, so buttons from an older
            // state never linger.
            if (!bound(bound)) return; status.removeAllViews();
            if (e != null || s == null || !s.exists()) { line("Cannot read a valid pairing offer. It may have expired or been revoked.", 14); return; }
            if (s.getMetadata().isFromCache()) { line("Waiting for server verification. Cached pairing state is not confirmation.", 14); return; }
            String child = s.getString("child"); String parent = s.getString("parent");
            boolean isParent = Cloud.uid().equals(parent), isChild = Cloud.uid().equals(child);
            boolean active = Boolean.TRUE.equals(s.getBoolean("active"));
            line("Link " + id.substring(0, 6) + " · " + (active ? "active record" : "revoked") + "\nParent identity: " + parent + "\nChild identity: " + (child != null && !child.isEmpty() ? child : "not claimed") + "\nCompare these identities on both phones before approval.",14);
            // A revoked record clears the locally selected link only when it is the one stored
            // under "pair". Otherwise, a Child-role user who is neither party sees an unclaimed
            // active offer with a claim button that writes account into child.
            if (!active) { if (id.equals(getSharedPreferences("safety", MODE_PRIVATE).getString("pair",""))) clearSelectedLink(); }
            else if (!isParent && !isChild && "".equals(child) && "Child".equals(role)) button("Request pairing as this child", () -> new AlertDialog.Builder(this).setMessage("Request this parent link? Both phones must still approve. Only pair with your trusted parent.").setNegativeButton("Cancel",null).setPositiveButton("Request", (d,w)->{ if (bound(bound)&&"Child".equals(role)) Cloud.pair(bound).update("child", account).addOnFailureListener(f->{ if(bound(bound)) line("Claim rejected or expired.",14);}); }).show());
            else if (isParent || isChild) {
                // ready needs both flags to be exactly true, so a missing or null flag counts as
                // false. The child selects the link as soon as it is ready, without pressing a
                // button.
                boolean parentOk = Boolean.TRUE.equals(s.getBoolean("parentOK")), childOk = Boolean.TRUE.equals(s.getBoolean("childOK")), ready = parentOk && childOk; if (ready && isChild) selectLink();
                if(ready) line("Both approvals recorded. Remote integration is a development feature and has not passed physical phone tests.",14);
                // Each side writes only its own flag, parentOK or childOK, and the button
                // disappears once both are true.
                if (!ready) button("Confirm this pairing on " + (isParent ? "parent" : "child"), () -> new AlertDialog.Builder(this).setMessage("I checked both device identities and agree to link these accounts. Location, usage, notifications and screen sharing need their own separate choices. Pairing alone does not enable monitoring. Confirm?").setNegativeButton("Cancel",null).setPositiveButton("Confirm", (d,w)->{ if(bound(bound)) Cloud.pair(bound).update(isParent?"parentOK":"childOK",true).addOnFailureListener(f->{if(bound(bound)) line("Confirmation rejected, possibly expired.",14);}); }).show());
                if (ready && isParent) {
                    button("Select this child for reports", () -> { if(!bound(bound)) return; selectLink(); finish(); });
                    // Parsing and the range check share one try block, so a non-number or a value
                    // outside 1..90, such as 0 or 120, lands in the catch and shows the hint.
                    button("Retention: " + s.getLong("retentionDays") + " days",()->{EditText e2=new EditText(this);e2.setInputType(InputType.TYPE_CLASS_NUMBER);e2.setText(String.valueOf(s.getLong("retentionDays")));new AlertDialog.Builder(this).setTitle("History access retention: 1-90 days").setMessage("Expired records become inaccessible. Automatic physical purge and delete-history cleanup are not available yet.").setView(e2).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{try{if(!bound(bound))return;int v=Integer.parseInt(e2.getText().toString());if(v<1||v>90)throw new Exception();Cloud.pair(bound).update("retentionDays",v).addOnFailureListener(f->line("Retention not saved.",14));}catch(Exception x){line("Enter 1 through 90.",14);}}).show();});
                }
                // Unlinking sets active to false rather than deleting the record. The local
                // selection is cleared only after the server accepts the write, and only if this
                // link was the selected one.
                button("Unlink and stop sharing",()->new AlertDialog.Builder(this).setMessage("Revoke this link now? Future report access is denied. Historical deletion is a separate pending cleanup feature.").setNegativeButton("Cancel",null).setPositiveButton("Unlink",(d,w)->{if(!bound(bound))return;Cloud.pair(bound).update("active",false).addOnSuccessListener(ok->{if(bound(bound)&&bound.equals(getSharedPreferences("safety", MODE_PRIVATE).getString("pair","")))clearSelectedLink();}).addOnFailureListener(f->{if(bound(bound))line("Unlink not confirmed. Check network before assuming sharing stopped.",14);});}).show());
            }
        });
    }
    /**
     * Switching to a different link stops the running session first, then re-reads the stored
     * generation so current() still matches it. commit() writes synchronously, so the new pair is
     * stored before this returns.
     */
    void selectLink() { SharedPreferences p = getSharedPreferences("safety", MODE_PRIVATE); if (!id.equals(p.getString("pair",""))) { SessionSafety.stop(this); accountGeneration = p.getLong("accountGeneration",0); p.edit().putString("pair", id).commit(); } }
    /**
     * Same stop and re-read as selectLink, after which the stored pair key is removed.
     */
    void clearSelectedLink() { SessionSafety.stop(this); SharedPreferences p = getSharedPreferences("safety", MODE_PRIVATE); accountGeneration = p.getLong("accountGeneration",0); p.edit().remove("pair").commit(); }
    /**
     * Both helpers add to status once it exists and to root before that.
     */
    void button(String text, Runnable action) { Button b = new Button(this); b.setText(text); (status == null ? root : status).addView(b); b.setOnClickListener(v -> action.run()); }
    void line(String text, int size) { TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(MainActivity.INK); t.setPadding(0,8,0,16); (status == null ? root : status).addView(t); }
    /**
     * Removing the listener stops snapshot callbacks once the screen is gone.
     */
    public void onDestroy() { if (listener != null) listener.remove(); super.onDestroy(); }
}
