/*
 * Shows a signed-in parent a paged list of their link records read from the server and, for each
 * fully approved link, the last status receipt within its retention window. epoch is a generation
 * counter: reset(), onStop() and onDestroy() bump it, and each asynchronous callback carries the
 * marker it started with, so current() drops results from an older pass. Listener registrations
 * and expiry timers are collected so clearWatches() cancels them together.
 */
package com.raldelor.safety;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FamilyDashboardActivity extends SafetyActivity {
    /**
     * Pages of 20 up to 200 links; with these values the cap is reached after exactly ten full
     * pages.
     */
    private static final int PAGE = 20, MAX_LINKS = 200;
    TextView status;
    LinearLayout list;
    Button more;
    String uid;
    long gen;
    long epoch;
    final List<ListenerRegistration> watches = new ArrayList<>();
    final Handler expiry = new Handler(Looper.getMainLooper());
    /**
     * cursor is the last document of the previous page; links counts cards added since the last
     * reset.
     */
    DocumentSnapshot cursor; boolean busy,ended; int links;

    @Override public void onCreate(Bundle b){
        super.onCreate(b); secureWindow();
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24,60,24,24); root.setBackgroundColor(MainActivity.BG);
        status=new TextView(this); status.setTextColor(MainActivity.INK); root.addView(status);
        Button refresh=new Button(this); refresh.setText("Refresh family overview from server"); root.addView(refresh);
        ScrollView scroll=new ScrollView(this); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        more=new Button(this); more.setText("Load next "+PAGE+" links"); root.addView(more);
        setContentView(root); uid=Cloud.uid(); gen=getSharedPreferences("safety",MODE_PRIVATE).getLong("accountGeneration",0);
        refresh.setOnClickListener(x->reset()); more.setOnClickListener(x->load());
        if(!current(epoch)||uid.isEmpty()){status.setText("Overview disabled or parent sign-in unavailable. No private data shown.");return;}
        reset();
    }
    /**
     * Besides the epoch marker, this requires the same uid, the stored role Parent and an
     * unchanged account generation, all reread from preferences on each call.
     */
    boolean current(long marker){
        return !ended&&!isFinishing()&&marker==epoch&&uid!=null&&uid.equals(Cloud.uid())
            &&"Parent".equals(getSharedPreferences("safety",MODE_PRIVATE).getString("role",""))
            &&gen==getSharedPreferences("safety",MODE_PRIVATE).getLong("accountGeneration",0);
    }
    void clearWatches(){
        expiry.removeCallbacksAndMessages(null);
        for(ListenerRegistration w:watches)w.remove(); watches.clear();
    }
    @Override public void onRestart(){super.onRestart();reset();}
    /**
     * Listeners are removed and epoch bumped before load(), so callbacks from the previous pass
     * cannot add cards to the cleared list.
     */
    void reset(){clearWatches(); epoch++; busy=false; cursor=null; links=0; list.removeAllViews(); more.setEnabled(true); load();}
    void load(){
        final long marker=epoch;
        if(!current(marker)||busy)return;
        if(links>=MAX_LINKS){more.setEnabled(false);status.setText(MAX_LINKS+" link records loaded. Overview safety limit reached; not a complete account listing.");return;}
        busy=true; more.setEnabled(false); status.setText("Checking server links. Unknown reporting does not mean offline, uninstall or safety.");
        // Pages of this parent's link records in document-id order, read from the server
        Query q=Cloud.db().collection("pairs").whereEqualTo("parent",uid).orderBy(FieldPath.documentId()).limit(PAGE);
        if(cursor!=null)q=q.startAfter(cursor);
        // Source.SERVER bypasses the local cache, so an unreachable server yields the failure
        // message instead of cached links.
        q.get(Source.SERVER).addOnSuccessListener(s->{ if(!current(marker))return; busy=false;
            for(DocumentSnapshot d:s){links++;add(d,marker);}
            // An empty page leaves the cursor unchanged, so a later load resumes after the same
            // document.
            if(!s.isEmpty())cursor=s.getDocuments().get(s.size()-1);
            // A full page of 20 enables More; when exactly 20 remained, the next load returns
            // empty and reports the end.
            more.setEnabled(s.size()==PAGE);
            status.setText(links+" link records loaded"+(s.size()==PAGE?". More may remain.":". End of server page sequence.")+" Status is last reported, never live connectivity.");
            if(links==0)status.setText("No parent link records returned. No children or reporting status invented.");
        }).addOnFailureListener(e->{ if(!current(marker))return; busy=false;more.setEnabled(true);
            status.setText("Family page unavailable. No empty-family or offline conclusion. Retry from server.");});
    }
    void add(DocumentSnapshot p,long marker){
        String id=p.getId();
        // A missing or null flag counts as false, so done needs all three stored as true.
        boolean done=Boolean.TRUE.equals(p.getBoolean("active"))&&Boolean.TRUE.equals(p.getBoolean("parentOK"))&&Boolean.TRUE.equals(p.getBoolean("childOK"));
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(12,20,12,20); list.addView(card);
        TextView head=new TextView(this); head.setTextColor(MainActivity.INK);
        // Shows at most the first 8 characters of the id; an inactive link reads revoked whatever
        // its approvals.
        head.setText("Link "+id.substring(0,Math.min(8,id.length()))+" / "+(!Boolean.TRUE.equals(p.getBoolean("active"))?"revoked":(done?"both approvals recorded":"pairing not complete")));
        card.addView(head); Button manage=new Button(this); manage.setText("Review identities and manage link"); card.addView(manage);
        manage.setOnClickListener(x->{if(current(marker))startActivity(new Intent(this,PairActivity.class).putExtra("id",id));});
        if(!done)return;
        TextView st=new TextView(this); st.setTextColor(MainActivity.MUTED); st.setText("Last reporting status unknown; checking server."); card.addView(st);
        // A pair snapshot listener clears the status once the link is no longer confirmed
        final boolean[]allowed={true};
        watches.add(Cloud.pair(id).addSnapshotListener((psnap,perror)->{
            if(!current(marker))return;
            // An error or null snapshot clears the status whatever its source.
            if(perror!=null||psnap==null){
                allowed[0]=false;st.setText("Access could not be reverified. Private status cleared.");return;
            }
            // Cache-sourced snapshots never revoke; a server snapshot revokes unless it still
            // exists with this parent, all three flags true and the same retentionDays as the page
            // snapshot that the expiry timer is computed from.
            if(!psnap.getMetadata().isFromCache()&&
                !(psnap.exists()&&uid.equals(psnap.getString("parent"))
                    &&Boolean.TRUE.equals(psnap.getBoolean("active"))
                    &&Boolean.TRUE.equals(psnap.getBoolean("parentOK"))
                    &&Boolean.TRUE.equals(psnap.getBoolean("childOK"))
                    &&Objects.equals(p.getLong("retentionDays"),psnap.getLong("retentionDays")))){
                allowed[0]=false;st.setText("Link no longer confirmed. Private status cleared.");
            }
        }));
        Cloud.pair(id).collection("status").document("current").get(Source.SERVER).addOnSuccessListener(s->{
            if(!current(marker)||!allowed[0])return;
            // Only the receipt time within the retention window is shown; an expiry clears it
            Timestamp received=s.getTimestamp("received"),observed=s.getTimestamp("observed");
            if(!s.exists()||received==null){st.setText("No usable status receipt. No connection or safety inference.");return;}
            Long retention=p.getLong("retentionDays");
            // Retention must lie between 1 and 90 days and the device observation time must be
            // present before anything is displayed.
            if(retention==null||retention<1||retention>90||observed==null){st.setText("Invalid status retention/freshness. No private status displayed.");return;}
            // Milliseconds left until observed time plus retention; for example, observed 2 days
            // ago with 7-day retention leaves 5 days, 432,000,000 ms.
            long expiresAt=observed.toDate().getTime()+retention*24L*60*60*1000-System.currentTimeMillis();
            if(expiresAt<=0){st.setText("Status outside retention. No private status displayed.");return;}
            // The timer, removed by clearWatches(), hides the status once that window passes while
            // the screen stays open.
            expiry.postDelayed(()->{if(current(marker)){allowed[0]=false;st.setText("Status retention elapsed. Refresh to recheck accessible reports.");}},expiresAt);
            long age=System.currentTimeMillis()-received.toDate().getTime();
            // Freshness uses the server receipt time, not the observed time; a negative age means
            // the local clock is behind the server timestamp.
            String freshness=age<0?"Receipt freshness unknown (clock mismatch)":age>StatusAlertState.STALE?"Device not reporting within 90 minutes":"Status received recently, not current online proof";
            st.setText(freshness
                +"\nServer received: "+DateFormat.getDateTimeInstance().format(received.toDate())
                +"\nDevice observed: "+(observed==null?"unknown":DateFormat.getDateTimeInstance().format(observed.toDate()))
                +"\nLocation permission: "+s.getString("locationPermission")+" / Usage Access: "+s.getBoolean("usageAllowed")
                +"\nBattery at report: "+(s.getLong("battery")!=null&&s.getLong("battery")>=0?s.getLong("battery")+"%":"unknown"));
        }).addOnFailureListener(e->{if(current(marker))st.setText("Status unavailable or not accessible. No offline conclusion.");});
    }
    /**
     * Stopping cancels watches and timers and bumps epoch so in-flight reads are ignored, then
     * removes all cards; onRestart() reloads through reset().
     */
    @Override public void onStop(){clearWatches();epoch++;busy=false;list.removeAllViews();status.setText("Private overview cleared in background. Refresh to recheck server links.");super.onStop();}
    @Override public void onDestroy(){clearWatches();ended=true;epoch++;super.onDestroy();}
}
