/*
 * Shows a parent the paired child's recent location reports, but only after the server confirms
 * that the link is active, belongs to the signed-in parent and is approved by both sides. load
 * rebuilds the screen and bumps the generation counter, and every asynchronous callback checks
 * current(gen) first, so results from an older load, another account or a changed pair are
 * dropped. While history is shown, a snapshot listener and a one-second timer keep rechecking
 * access and wipe the view on any mismatch. onStop, onDestroy and clearPrivate tear both down, and
 * the shared state lives in the "safety" preferences (pair, role, accountGeneration).
 */
package com.raldelor.safety;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class ReportActivity extends SafetyActivity {
  /**
   * generation rises on every load, clear and stop, and callbacks act only while their captured
   * value still matches; account and sessionGeneration record the uid and stored account
   * generation seen when load ran.
   */
  LinearLayout root; String id, account; int generation = 0; long sessionGeneration;
  /**
   * The handler uses the main looper, so timer callbacks run on the UI thread and can touch root
   * directly.
   */
  Handler accessTimer = new Handler(Looper.getMainLooper()); ListenerRegistration accessWatch;

  /**
   * True only when gen is the latest generation, the activity is alive, the same uid is still
   * signed in, the stored accountGeneration is unchanged since load, the role is still "Parent"
   * and the stored pair still equals id; any logout or new pair choice makes every pending
   * callback give up.
   */
  boolean current(int gen){
    if (gen != generation || isFinishing() || isDestroyed()) return false;
    if (account == null || !account.equals(Cloud.uid())) return false;
    SharedPreferences p = getSharedPreferences("safety", MODE_PRIVATE);
    return sessionGeneration == p.getLong("accountGeneration", 0)
      && "Parent".equals(p.getString("role", "")) && id.equals(p.getString("pair", ""));
  }

  /**
   * id is read once here, so a later change of the stored pair makes current fail instead of
   * silently showing a different child.
   */
  @Override public void onCreate(Bundle s){ super.onCreate(s); secureWindow(); id=getSharedPreferences("safety",MODE_PRIVATE).getString("pair",""); load(); }

  /**
   * Appends a text row to root, so load must have built root before any call.
   */
  void line(String s,int size){ TextView t=new TextView(this); t.setText(s); t.setTextColor(MainActivity.INK); t.setTextSize(size); t.setPadding(0,12,0,12); root.addView(t); }

  void button(String s, Runnable r){ Button b=new Button(this); b.setText(s); root.addView(b); b.setOnClickListener(v->r.run()); }

  /**
   * Stale calls are ignored; otherwise incrementing generation stops every other in-flight
   * callback of this load before the listener and timer are removed and the history is replaced by
   * a notice.
   */
  void clearPrivate(int gen){ if(!current(gen)) return; generation++;
    if(accessWatch!=null){accessWatch.remove();accessWatch=null;} accessTimer.removeCallbacksAndMessages(null);
    root.removeAllViews(); line("Private location history cleared. Refresh from the current confirmed link.",16);
    button("Refresh from server", this::load);
  }

  /**
   * History is hidden whenever the screen stops being visible, and the generation bump invalidates
   * pending fetches before the watchers are removed; showing it again requires load, which
   * rechecks the server.
   */
  @Override public void onStop(){ super.onStop(); if(root!=null){generation++;root.removeAllViews();line("Private history hidden while this view is inactive. Refresh to recheck access.",16);button("Refresh from server",this::load);} if(accessWatch!=null){accessWatch.remove();accessWatch=null;} accessTimer.removeCallbacksAndMessages(null); }

  /**
   * Releases the listener and any queued timer callbacks so none run after the activity is gone.
   */
  @Override public void onDestroy(){ if(accessWatch!=null) accessWatch.remove(); accessTimer.removeCallbacksAndMessages(null); super.onDestroy(); }

  /**
   * Cancels the previous load's watchers, snapshots uid and account generation, then starts a new
   * generation; confirmed is a one-element array so the listener lambda can set it.
   */
  void load(){ if(accessWatch!=null){accessWatch.remove();accessWatch=null;} accessTimer.removeCallbacksAndMessages(null); account=Cloud.uid(); sessionGeneration=getSharedPreferences("safety",MODE_PRIVATE).getLong("accountGeneration",0); final int gen=++generation; final boolean[] confirmed={false};
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(28,56,28,30); root.setBackgroundColor(MainActivity.BG); ScrollView sc=new ScrollView(this); sc.addView(root); setContentView(sc);
    line("Parent location reports",24);
    line("Development feature. Real-phone testing pending. Refresh checks server access, never assumes a cached link is active.",14); button("Refresh from server", this::load);
    button("Choose child / manage links",()->{startActivity(new Intent(this,PairActivity.class));finish();});
    // Without a stored pair or a signed-in uid no server request is made and only the navigation
    // buttons remain.
    if(id.isEmpty()||Cloud.uid().isEmpty()){line("Choose a confirmed child link first.",16);return;}
    // Source.SERVER forces a network read, so a cached link document can never grant access here.
    Cloud.pair(id).get(Source.SERVER).addOnSuccessListener(ps->{if(!current(gen))return;
      if(!ps.exists()||!Cloud.uid().equals(ps.getString("parent"))||!Boolean.TRUE.equals(ps.getBoolean("active"))||!Boolean.TRUE.equals(ps.getBoolean("parentOK"))||!Boolean.TRUE.equals(ps.getBoolean("childOK"))){line("No active, both-approved parent link. Nothing displayed.",16);return;}
      // Retention must be 1 to 90 days because it bounds both the query window and the display
      // expiry below.
      Long retention=ps.getLong("retentionDays");if(retention==null||retention<1||retention>90){line("Invalid retention policy. No private history displayed.",16);return;}
      // Cached snapshots are ignored until the server has confirmed the link once; any later mismatch or error clears the view.
      accessWatch=Cloud.pair(id).addSnapshotListener(MetadataChanges.INCLUDE,(latest,error)->{if(!current(gen)||(error==null&&latest!=null&&latest.getMetadata().isFromCache()&&!confirmed[0]))return;if(error!=null||latest==null||latest.getMetadata().isFromCache()||!latest.exists()||!account.equals(latest.getString("parent"))||!Boolean.TRUE.equals(latest.getBoolean("active"))||!Boolean.TRUE.equals(latest.getBoolean("parentOK"))||!Boolean.TRUE.equals(latest.getBoolean("childOK"))||!Objects.equals(retention,latest.getLong("retentionDays"))) {clearPrivate(gen);return;}confirmed[0]=true;});
      // Rechecks current every second; if the generation already moved it just stops, otherwise on
      // failure it clears the view inline, since clearPrivate refuses to act once current is
      // false.
      accessTimer.post(new Runnable(){public void run(){if(gen!=generation)return;if(current(gen))accessTimer.postDelayed(this,1000);else{generation++;root.removeAllViews();line("Private history cleared after session change.",16);if(accessWatch!=null){accessWatch.remove();accessWatch=null;}}}});
      // Window start with one minute of slack, e.g. retention 7 gives now − 604,800,000 ms +
      // 60,000 ms.
      long boundary=System.currentTimeMillis()-(retention==null?7:retention)*86400000L+60000L;
      // Shows only the first six characters of the pair id.
      line("Link "+id.substring(0,6)+" / retention "+retention+" days\nChecking the latest 100 reports. Access expiry does not physically purge cloud records yet.",14);
      // Newest first, at most 100 documents, read from the server; the result is discarded if
      // access changed while it loaded.
      Cloud.pair(id).collection("reports").whereGreaterThanOrEqualTo("observed",new Timestamp(new Date(boundary))).orderBy("observed",Query.Direction.DESCENDING).limit(100).get(Source.SERVER).addOnSuccessListener(qs->{if(!current(gen))return;if(qs.isEmpty()){line("No received location reports in this window. This does not establish device safety or online status.",16);return;}int i=0;
        // Fixes with a missing timestamp or coordinates, non-finite values, latitude beyond ±90 or
        // longitude beyond ±180 are skipped and not counted; oldest tracks the earliest fix
        // actually shown.
        long oldest=Long.MAX_VALUE;for(DocumentSnapshot d:qs){Timestamp ts=d.getTimestamp("observed");Double la=d.getDouble("lat"),lo=d.getDouble("lon");if(ts==null||la==null||lo==null||!Double.isFinite(la)||Math.abs(la)>90||!Double.isFinite(lo)||Math.abs(lo)>180)continue; oldest=Math.min(oldest,ts.toDate().getTime());long age=System.currentTimeMillis()-ts.toDate().getTime();
          // Only the first shown row, the newest, gets a label and an age: under 900,000 ms (15
          // min) is "Last received fix", 20 minutes is stale, and a negative age from a future
          // timestamp is marked unknown.
          String label=age<0?"Future-dated fix, freshness unknown":(age<15*60000?"Last received fix":"Stale last-known fix"); line((++i==1?label+" \u00b7 ":"")+DateFormat.getDateTimeInstance().format(ts.toDate())+"\n"+la+", "+lo+" \u00b7 accuracy \u00b1"+d.getDouble("accuracy")+" m\nBattery at fix: "+d.getLong("battery")+"% \u00b7 "+d.getString("kind")+(i==1?"\nAge: "+(age<0?"unknown (future timestamp)":(age/60000)+" min")+". Reporting silence does not prove power-off or uninstall.":""),16);
          // The first valid row records lastParentFetch and adds buttons bound to that fix's
          // coordinates, and each button rechecks current(gen) when tapped.
          if(i==1){getSharedPreferences("safety",MODE_PRIVATE).edit().putLong("lastParentFetch",System.currentTimeMillis()).apply();button("Look up last-known address",()->{if(current(gen))AddressLookup.ask(this,la,lo,ts.toDate().getTime());});
          // Asks before handing coordinates to a map app via a geo: URI; if no activity can take
          // the intent, a text row is added instead of crashing.
          button("Open last fix in a map",()->new AlertDialog.Builder(this).setMessage("Pass these coordinates to your selected map app? This is a last-known fix, not a live position.").setNegativeButton("Cancel",null).setPositiveButton("Open",(dialog,which)->{if(current(gen)){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+la+","+lo+"?q="+la+","+lo)));}catch(Exception e){line("No map app available.",14);}}}).show());}}
        // Schedules clearing when the oldest shown fix leaves retention: with 7 days and an oldest
        // fix 6 days 23 hours old, the view clears in about an hour, and if the fix has already
        // expired it clears immediately.
        if(oldest!=Long.MAX_VALUE){long expiry=oldest+retention*86400000L;long local=expiry-System.currentTimeMillis();if(local<=0){clearPrivate(gen);return;}accessTimer.postDelayed(()->clearPrivate(gen),local);}
      }).addOnFailureListener(e->{if(current(gen))line("Reports unavailable. Network, clock skew, retention or revoked access may be the cause. No current status can be inferred.",16);});
    }).addOnFailureListener(e->{if(current(gen))line("Cannot verify the link with the server. No private history displayed.",16);});
  }
}
