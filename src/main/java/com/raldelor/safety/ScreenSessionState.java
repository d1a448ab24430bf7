/*
 * Models a screen-sharing session as an immutable value that each transition replaces: IDLE to
 * REQUESTED, CHILD_REVIEW, SYSTEM_CONSENT, then ACTIVE or STOPPED. Each step rechecks the child,
 * generation, expiry and a caller-supplied ok flag, and throws on a wrong phase. canSend reports
 * whether video may flow.
 */
package com.raldelor.safety;

/** Explicit consent/lifecycle state machine; every method is a pure guard. */
public final class ScreenSessionState{public enum Phase{IDLE,REQUESTED,CHILD_REVIEW,SYSTEM_CONSENT,ACTIVE,STOPPED}
    public final Phase phase; public final String parent;public final String child;public final String pair;public final String request;public final long expires;public final long generation;public final boolean consumed;
    private ScreenSessionState(Phase p,String w,String c,String e,String r,long x,long g,boolean u){phase=p;parent=w;child=c;pair=e;request=r;expires=x;generation=g;consumed=u;}
    public static ScreenSessionState idle(){return new ScreenSessionState(Phase.IDLE,"","","","",0,0,false);}
    /**
     * Only from IDLE or STOPPED; parent and child must be non-empty and differ, and expiry must
     * lie within 180,000 ms after now, so now=0 accepts x from 1 to 180,000.
     */
    public ScreenSessionState request(String w,String c,String p,String r,long now,long x,long g,boolean ok){
        if(phase!=Phase.IDLE&&phase!=Phase.STOPPED)throw new IllegalStateException("Session already pending");
        if(!ok||w==null||c==null||w.isEmpty()||c.isEmpty()||w.equals(c)||p==null||
                !p.matches("[A-Za-z0-9_-]{43}")||r==null||!r.matches("[A-Za-z0-9_-]{1,100}")||
                x<=now||x>now+180_000)throw new IllegalArgumentException("Invalid screen request");
        return new ScreenSessionState(Phase.REQUESTED,w,c,p,r,x,g,false);
    }
    /**
     * Throws for another child, another generation, a time at or past expiry, or ok=false.
     */
    private void guard(String actual,long g,long now,boolean ok){
        if(!child.equals(actual)||g!=generation||now>=expires||!ok)throw new IllegalStateException("Session invalid");
    }
    public ScreenSessionState review(String actual,long g,long now,boolean ok){
        guard(actual,g,now,ok);if(phase!=Phase.REQUESTED)throw new IllegalStateException();return copy(Phase.CHILD_REVIEW,false);
    }
    public ScreenSessionState childAgrees(String actual,long g,long now,boolean ok){
        guard(actual,g,now,ok);if(phase!=Phase.CHILD_REVIEW)throw new IllegalStateException();return copy(Phase.SYSTEM_CONSENT,false);
    }
    public ScreenSessionState systemResult(String actual,long g,long now,boolean ok,boolean granted){
        // This transition sets consumed, so one system consent result cannot be applied twice.
        guard(actual,g,now,ok);if(phase!=Phase.SYSTEM_CONSENT||consumed)throw new IllegalStateException("Fresh Android consent required");
        return copy(granted?Phase.ACTIVE:Phase.STOPPED,true);
    }
    /**
     * Works from any phase and also marks consent consumed.
     */
    public ScreenSessionState stop(){return copy(Phase.STOPPED,true);}
    /**
     * Repeats the guard checks without throwing, and also requires the ACTIVE phase and consumed
     * consent.
     */
    public boolean canSend(String actual,long g,long now,boolean ok){
        return phase==Phase.ACTIVE&&consumed&&child.equals(actual)&&g==generation&&ok&&now<expires;
    }
    private ScreenSessionState copy(Phase p,boolean u){return new ScreenSessionState(p,parent,child,pair,request,expires,generation,u);}
}
