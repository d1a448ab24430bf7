/*
 * Validates a push data map and turns it into three ids. It rejects any map that does not have
 * exactly the keys pairId, reportId, eventId and kind, or whose values break the patterns. It also
 * rejects a map whose eventId is not the SHA-256 of the other two ids. kind is checked but not
 * kept.
 */
package com.raldelor.safety;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class PushEnvelope {
    public final String pairId, reportId, eventId;
    private PushEnvelope(String p,String r,String e){pairId=p;reportId=r;eventId=e;}
    public static PushEnvelope parse(Map<String,String> d){
        if(d==null||d.size()!=4||!d.keySet().equals(new HashSet<>(Arrays.asList("pairId","reportId","eventId","kind"))))
            throw new IllegalArgumentException("Invalid envelope");
        String p=d.get("pairId"), r=d.get("reportId"), e=d.get("eventId"), k=d.get("kind");
        // pairId must be exactly 43 URL-safe base64 characters, reportId 1 to 100 of them, and
        // eventId 64 lowercase hex digits. kind must be one of the three listed words.
        if(p==null||!p.matches("[A-Za-z0-9_-]{43}")||r==null||!r.matches("[A-Za-z0-9_-]{1,100}")
          ||e==null||!e.matches("[a-f0-9]{64}")||!Arrays.asList("sos","geofence","newapp").contains(k))
            throw new IllegalArgumentException("Invalid envelope");
        // eventId must be the hex SHA-256 of "pairId:reportId"
        try{byte[] h=MessageDigest.getInstance("SHA-256").digest((p+":"+r).getBytes(StandardCharsets.UTF_8));
            // Masking with 0xff keeps each byte non-negative, so e.g. -1 prints as "ff" and every
            // byte gives two lowercase digits to match the eventId pattern.
            StringBuilder hex=new StringBuilder();for(byte b:h)hex.append(String.format(Locale.US,"%02x",b & 0xff));
            if(!hex.toString().equals(e))throw new IllegalArgumentException("Mismatched event");
        }catch(NoSuchAlgorithmException x){throw new IllegalStateException(x);}
        return new PushEnvelope(p,r,e);
    }
}
