/*
 * Shows a parent the child's SOS reports from the server only. It first verifies the pair document
 * and its retention setting, then queries up to 20 "sos" entries within the retention window,
 * newest first. It formats each entry with its location checked, and hands the text to
 * ScopedPrivateDialog with the oldest timestamp shown. current() is re-checked after each
 * asynchronous read, so a sign-out or reset in between shows nothing.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Parent-side display of child-requested reports. These are not emergency guarantees. */
public final class SosReports {
    /**
     * show does nothing on a finishing activity, because results arrive asynchronously and may
     * land after the screen is closed.
     */
    private SosReports(){} static void show(Activity a,String m){if(a.isFinishing())return;new AlertDialog.Builder(a).setTitle("SOS reports").setMessage(m).setPositiveButton("Close",null).show();}
    /**
     * uid, pair and gen are captured here so that later callbacks can detect a change of account
     * or link.
     */
    public static void view(Activity a){SharedPreferences p=a.getSharedPreferences("safety",Activity.MODE_PRIVATE);String uid=Cloud.uid(),pair=p.getString("pair",""),role=p.getString("role","");long gen=p.getLong("accountGeneration",0);if(uid.isEmpty()||pair.isEmpty()||!"Parent".equals(role)){show(a,"Sign in and select a confirmed child link first.");return;}
        // Both reads use Source.SERVER so that cached data can never pass the link or retention
        // checks. A retentionDays value outside 1–90 is rejected outright. The cutoff adds 60000
        // ms, so with 7 days it is now − 604,800,000 + 60,000 = now − 604,740,000.
        Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(doc->{if(!current(a,uid,pair,gen)||!doc.exists()||!uid.equals(doc.getString("parent"))||!Boolean.TRUE.equals(doc.getBoolean("active"))||!Boolean.TRUE.equals(doc.getBoolean("parentOK"))||!Boolean.TRUE.equals(doc.getBoolean("childOK"))){show(a,"No current both-approved parent link. No private reports displayed.");return;}Long daysL=doc.getLong("retentionDays");if(daysL==null||daysL<1||daysL>90){show(a,"Invalid retention policy. No private reports shown.");return;}int days=daysL==null?7:(int)Math.min(90L,Math.max(1,daysL));long cutoffMs=System.currentTimeMillis()-days*86400000L+60000;
            // Entries without an observed time or with a kind other than "sos" are skipped and do
            // not count toward oldest. A location is printed only if its time is a Timestamp, its
            // lat and lon are finite and within ±90 and ±180, and its accuracy is finite and at
            // least 0. Locale.US keeps the decimal point as "." whatever the device language. If
            // oldest stays Long.MAX_VALUE, no usable report exists, and only a plain notice is
            // shown.
            Cloud.pair(pair).collection("sos").whereGreaterThanOrEqualTo("observed",new Timestamp(new Date(cutoffMs))).orderBy("observed",Query.Direction.DESCENDING).limit(20L).get(Source.SERVER).addOnSuccessListener(snaps->{if(!current(a,uid,pair,gen))return;StringBuilder sb=new StringBuilder("Actual child reports, not an emergency response service. A received report does not prove anyone is safe.\n\n");long oldest=Long.MAX_VALUE;for(DocumentSnapshot d:snaps){Timestamp t=d.getTimestamp("observed");if(t==null||!"sos".equals(d.getString("kind")))continue;oldest=Math.min(oldest,t.toDate().getTime());sb.append("SOS requested: ").append(DateFormat.getDateTimeInstance().format(t.toDate())).append('\n');Object loc=d.get("location");if(loc instanceof Map){Map<?,?> m=(Map<?,?>)loc;Object ot=m.get("observed"),lat=m.get("lat"),lon=m.get("lon"),acc=m.get("accuracy");if(!(ot instanceof Timestamp)||!(lat instanceof Number)||!(lon instanceof Number)||!(acc instanceof Number)){sb.append("Invalid location omitted.\n").append('\n');continue;}double a0=((Number)lat).doubleValue(),o0=((Number)lon).doubleValue(),c0=((Number)acc).doubleValue();if(!Double.isFinite(a0)||Math.abs(a0)>90||!Double.isFinite(o0)||Math.abs(o0)>180||!Double.isFinite(c0)||c0<0){sb.append("Invalid location omitted.\n").append('\n');continue;}sb.append("Last-known fix: ").append(DateFormat.getDateTimeInstance().format(((Timestamp)ot).toDate())).append("\n").append(String.format(Locale.US,"%.5f, %.5f, accuracy %.0f m\n",a0,o0,c0)).append('\n');continue;}sb.append("No location included.\n");sb.append('\n');}if(oldest==Long.MAX_VALUE){show(a,"No usable reports in this retention window. This does not prove safety or connection.");return;}ScopedPrivateDialog.show(a,uid,pair,gen,daysL,oldest,"SOS reports",sb.toString());}).addOnFailureListener(e->show(a,"Reports unavailable. No connection or safety status inferred."));}).addOnFailureListener(e->show(a,"Could not verify link. No private reports displayed."));}
    /**
     * The activity must still be alive, and the signed-in user, stored pair, account generation
     * and Parent role must all still match the captured values.
     */
    static boolean current(Activity a,String uid,String pair,long gen){SharedPreferences p=a.getSharedPreferences("safety",Activity.MODE_PRIVATE);return !a.isFinishing()&&!a.isDestroyed()&&uid.equals(Cloud.uid())&&pair.equals(p.getString("pair",""))&&gen==p.getLong("accountGeneration",0)&&"Parent".equals(p.getString("role",""));}
}
