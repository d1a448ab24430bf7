/*
 * Shows a dialog of screen-interactive time for today, 7 days or 30 days, based on
 * UsageStatsManager events. view() chooses the window start and feeds startup, shutdown and screen
 * events in order into ScreenTimeReducer, up to 100 000 events. It then builds a message that
 * flags missing data or an incomplete stream.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;

/** Conservative local summary of Android's screen-interactive events, not foreground time. */
public final class ScreenTimeReports {
    private ScreenTimeReports(){}
    public static void view(Activity a,int days){
        // Any other day count returns without showing anything.
        if(days!=1&&days!=7&&days!=30)return;
        Calendar c=Calendar.getInstance();
        // A value of 1 means since local midnight, while 7 or 30 count back from the current
        // moment.
        if(days==1){c.set(Calendar.HOUR_OF_DAY,0);c.set(Calendar.MINUTE,0);c.set(Calendar.SECOND,0);c.set(Calendar.MILLISECOND,0);}
        else c.add(Calendar.DAY_OF_YEAR,-days);
        long s=c.getTimeInMillis(), e=System.currentTimeMillis();
        UsageStatsManager m=(UsageStatsManager)a.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents ev;
        try{ev=m.queryEvents(s,e);}catch(RuntimeException x){
            new AlertDialog.Builder(a).setMessage("Screen-event query failed. No duration or inactivity conclusion.").setPositiveButton("Close",null).show();return;}
        ScreenTimeReducer r=new ScreenTimeReducer(); UsageEvents.Event event=new UsageEvents.Event();
        int seen=0,screen=0; final int maxEvents=100_000;
        // A single Event object is refilled on every iteration.
        if(ev!=null)while(ev.hasNextEvent()&&seen<maxEvents){ev.getNextEvent(event);seen++;
            if(event.getEventType()==UsageEvents.Event.DEVICE_STARTUP)r.startup();
            if(event.getEventType()==UsageEvents.Event.DEVICE_SHUTDOWN)r.shutdown(event.getTimeStamp(),s,e);
            if(event.getEventType()==UsageEvents.Event.SCREEN_INTERACTIVE){screen++;r.event(event.getTimeStamp(),true,s,e);}
            if(event.getEventType()==UsageEvents.Event.SCREEN_NON_INTERACTIVE){screen++;r.event(event.getTimeStamp(),false,s,e);}}
        // A truncated stream leaves later events unread, so an open interval is closed at now only
        // when every event was read.
        if(seen<maxEvents)r.finish(e);
        String body;
        // Zero screen events means no data, possibly no Usage Access, and not zero screen time.
        if(screen==0)body="No screen-interactive events are available. Check Usage Access. No zero-time conclusion can be drawn.";
        else{
            // Integer division rounds down, so 119 999 ms shows as 1 min.
            long mins=r.millis/60_000;
            body="Observed screen-interactive duration: "+mins+" min across "+r.segments+
                " observed segment(s).\n\nThis is screen-interactive event time, not exact attention or per-app foreground duration. A leading interval before the first interactive event is unknown and is excluded. Missing historical events, restarts or event limits can undercount. No remote upload.";
        }
        if(seen>=maxEvents||r.invalid)body+="\nIncomplete event stream; do not treat this as a daily total.";
        new AlertDialog.Builder(a).setTitle("Local screen events / "+days+" day(s)").setMessage(body)
            .setPositiveButton("Close",null).show();
    }
}
