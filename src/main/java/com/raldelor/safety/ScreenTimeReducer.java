/*
 * Adds up the time between screen-interactive and non-interactive events into millis and segments.
 * Out-of-window or backward timestamps, shutdowns and startups set invalid, and finish() closes an
 * interval still open at the end.
 */
package com.raldelor.safety;

public final class ScreenTimeReducer {
    public long millis; public int segments; private long open=-1,last=-1; public boolean invalid;
    public void event(long t, boolean interactive, long s, long e){
        if(t<s||t>e||t<last){invalid=true;return;}last=t;
        if(interactive){ if(open<0)open=t; }
        else if(open>=0){millis+=Math.max(0,t-open);segments++;open=-1;}
    }
    public void shutdown(long t,long s,long e){event(t,false,s,e);invalid=true;}
    public void startup(){open=-1;invalid=true;}
    public void finish(long end){if(open>=0){millis+=Math.max(0,end-open);segments++;open=-1;}}
}
