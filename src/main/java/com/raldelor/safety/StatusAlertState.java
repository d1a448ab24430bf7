/*
 * A pure reducer that turns the latest child report time and a four-character permission code into
 * a remembered state plus an alert kind.
 */
package com.raldelor.safety;

public final class StatusAlertState {
  public static final long STALE = 90 * 60000L;

  public static final class State {
    public final long received; public final boolean stale; public final String permissions;
    public State(long r,boolean s,String p){received=r;stale=s;permissions=p;}
  }
  public static final class Result { public final State state; public final String kind; Result(State s,String k){state=s;kind=k;} }

  public static Result reduce(State old,long now,long latest,String permissions){
    if(now<=0||latest<=0||latest>now||permissions==null||!permissions.matches("[PAN][01]{3}"))return new Result(old,"none");
    if(old!=null&&latest<old.received)return new Result(old,"none");
    // Stale means more than 90 minutes since the report, so a 91-minute gap after a non-stale
    // state gives not_reporting. A permission change is reported only for a fresh report that is
    // newer than the stored one.
    boolean stale=now-latest>STALE;
    String kind="none";
    if(stale&&(old==null||!old.stale))kind="not_reporting";
    else if(!stale&&old!=null&&old.stale)kind="reporting_resumed";
    else if(!stale&&old!=null&&latest>old.received&&!permissions.equals(old.permissions))kind="permissions_changed";
    return new Result(new State(latest,stale,permissions),kind);
  }
}
