/*
 * A parent-side viewer for entry and exit reports. view checks the local link, re-reads the pair
 * document from the server and validates its retentionDays. It then queries up to 30 of the newest
 * transitions inside that window and passes the text to ScopedPrivateDialog. Each failure path
 * shows a plain message through show instead.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.Date;

public final class TransitionReports {
  private TransitionReports(){}
  /**
   * Skipped when the activity is finishing, because the async callbacks may return after the user
   * has left it.
   */
  static void show(Activity a,String body){if(!a.isFinishing())new AlertDialog.Builder(a).setTitle("Observed boundary reports").setMessage(body).setPositiveButton("Close",null).show();}
  public static void view(Activity activity){
    SharedPreferences p=activity.getSharedPreferences("safety",Context.MODE_PRIVATE);
    String uid=Cloud.uid(),pair=p.getString("pair",""); long g=p.getLong("accountGeneration",0); if(uid.isEmpty()||pair.isEmpty()||!"Parent".equals(p.getString("role",""))){show(activity,"Select a confirmed child link first.");return;}
    Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(link->{
      if(!SosReports.current(activity,uid,pair,g)||!link.exists()||!uid.equals(link.getString("parent"))||!Boolean.TRUE.equals(link.getBoolean("active"))||!Boolean.TRUE.equals(link.getBoolean("parentOK"))||!Boolean.TRUE.equals(link.getBoolean("childOK"))){show(activity,"No current parent link.");return;}
      // retentionDays must be present and between 1 and 90, otherwise nothing is shown. The clamp
      // therefore only ever sees values already in range.
      Long r=link.getLong("retentionDays");int days=r==null?7:(int)Math.min(90,Math.max(1,r));if(r==null||r<1||r>90){show(activity,"Invalid retention policy. No private reports shown.");return;}
      // For 7 days the cutoff is now minus 604,800,000 ms plus 60,000 ms, a window one minute
      // shorter than the full retention period.
      long cutoff=System.currentTimeMillis()-days*86_400_000L+60000L;
      // Documents with no observed time, or with a kind other than entry or exit, are skipped.
      // oldest stays Long.MAX_VALUE when none remain, which selects the no-reports message.
      Cloud.pair(pair).collection("transitions").whereGreaterThanOrEqualTo("observed",new Timestamp(new Date(cutoff))).orderBy("observed", Query.Direction.DESCENDING).limit(30).get(Source.SERVER).addOnSuccessListener(docs->{if(!SosReports.current(activity,uid,pair,g))return;StringBuilder out=new StringBuilder("Foreground-only observed transitions. Missed or delayed reports are possible. Not a continuous movement history or proof of safety.\n\n");long oldest=Long.MAX_VALUE;for(DocumentSnapshot d:docs){Timestamp observed=d.getTimestamp("observed");String kind=d.getString("kind");if(observed==null||!("entry".equals(kind)||"exit".equals(kind)))continue;oldest=Math.min(oldest,observed.toDate().getTime());out.append(DateFormat.getDateTimeInstance().format(observed.toDate())).append(" / ").append(kind).append("\nAccuracy: ").append(d.getDouble("accuracy")).append(" m\n\n");}if(oldest==Long.MAX_VALUE){show(activity,"No usable reports in retention window. No online or safety status inferred.");return;}ScopedPrivateDialog.show(activity,uid,pair,g,r,oldest,"Observed boundary reports",out.toString());}).addOnFailureListener(e->show(activity,"Could not load boundary reports. No current status inferred."));
    }).addOnFailureListener(e->show(activity,"Could not verify link."));
  }
}
