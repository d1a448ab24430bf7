/*
 * Tracks whether a position is inside or outside a circular zone, changing state only after one
 * classification has held for 60 seconds of observation time. Each call to next() returns a new
 * immutable value that replaces the caller's instance; distance() gives the great-circle distance
 * in metres on a 6,371 km sphere.
 */
package com.raldelor.safety;

/** Small pure state machine for distance hysteresis; no OS or clock access. */
public final class GeofenceState {
    public static final int UNKNOWN=0, INSIDE=1, OUTSIDE=2;
    public final int state, candidate; public final long since; public final boolean changed;
    public GeofenceState(int s,int c,long t,boolean ch){state=s;candidate=c;since=t;changed=ch;}
    public static double distance(double lat1,double lon1,double lat2,double lon2){
        double r=6371000,p1=Math.toRadians(lat1),p2=Math.toRadians(lat2),
            dp=Math.toRadians(lat2-lat1),dl=Math.toRadians(lon2-lon1),
            h=Math.sin(dp/2)*Math.sin(dp/2)+Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2)*Math.sin(dl/2);
        return r*2*Math.atan2(Math.sqrt(Math.max(0,h)),Math.sqrt(Math.max(0,1-h)));
    }
    /** Fixed whole-circle hysteresis; no ellipsoidal model or polygon claim is represented. */
    public GeofenceState next(double distance,double accuracy,double radius,long observed,long now){
        if(!Double.isFinite(distance)||distance<0||!Double.isFinite(accuracy)||accuracy<0||accuracy>200
            ||!Double.isFinite(radius)||radius<100||radius>10000||observed<now-300000||observed>now+60000)
            return new GeofenceState(state,UNKNOWN,0,false); // invalid location cannot change state
        int observation=UNKNOWN;
        // With radius 500 and accuracy 30, inside needs a distance under 470 and outside one over
        // 580; between them nothing changes.
        if(distance+accuracy<radius)observation=INSIDE;
        else if(distance-accuracy>radius+50)observation=OUTSIDE;
        if(observation==UNKNOWN||observation==state)return new GeofenceState(state,UNKNOWN,0,false);
        if(observation!=candidate||observed<since)return new GeofenceState(state,observation,observed,false);
        if(observed-since<60000)return new GeofenceState(state,observation,since,false);
        // changed is false when leaving UNKNOWN, so only a switch from INSIDE to OUTSIDE or back
        // is flagged.
        return new GeofenceState(observation,UNKNOWN,0,state!=UNKNOWN);
    }
}
