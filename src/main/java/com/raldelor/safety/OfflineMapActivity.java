/*
 * Lets a signed-in parent import a verified offline Mapsforge map and draw the paired child's
 * retained location reports on it, without any tile server. onCreate shows the map picker,
 * onActivityResult imports the chosen file on a worker thread through OfflineMapPack, and openMap
 * builds the map and starts a live watch on the pair document. load then fetches recent reports,
 * draws them as polylines and marks the newest one. Every callback re-checks current(), and the
 * activity finishes whenever the session, the link or the retention window stops being valid.
 */
package com.raldelor.safety;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

public final class OfflineMapActivity extends SafetyActivity {
    /**
     * Session gate: true only while the activity is open and the signed-in uid, the stored pair
     * id, the stored "Parent" role and the stored account generation all still match the values
     * captured in onCreate. Any sign-out, re-pair, role change or generation bump makes every
     * pending callback bail out.
     */
    String uid; long gen; boolean current() { SharedPreferences p = getSharedPreferences("safety", MODE_PRIVATE); return !closed && !isFinishing() && uid != null && !uid.isEmpty() && uid.equals(Cloud.uid()) && pair != null && pair.equals(p.getString("pair", "")) && "Parent".equals(p.getString("role", "")) && gen == p.getLong("accountGeneration", 0L); }
    /**
     * closed is volatile because current() is also called from the import thread through
     * this::current, and onDestroy sets it on the main thread.
     */
    volatile boolean closed; String pair; LinearLayout root; TextView status; MapView map; MapFile data;
    InMemoryTileCache cache; Handler expiryHandler = new Handler(Looper.getMainLooper());
    /**
     * requestId numbers each load() so that late replies from an earlier request are dropped;
     * retentionDays holds the first server value seen, and any later different value ends the
     * session.
     */
    ListenerRegistration pairWatch; boolean serverConfirmed; Long retentionDays; File importedFile; boolean importing; long requestId, fix; Double lat, lon, accuracy; Circle marker; List<Polyline> historyLayers = new ArrayList<>();
    /**
     * The picker opens only on a fresh start (saved == null) with a valid session and a non-empty
     * pair; after a re-creation the user sees a prompt to start over instead.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);secureWindow();root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(MainActivity.BG);status=new TextView(this);status.setTextColor(MainActivity.INK);status.setPadding(20,20,20,20);status.setText("Offline map preparation. Choose the official Central India (328.6 MB, Lucknow) or Western India (213.0 MB, Mumbai) July2026pack. At least345 MB free private storage required. No map loaded.");root.addView(status);setContentView(root);uid=Cloud.uid();SharedPreferences p=getSharedPreferences("safety", MODE_PRIVATE);pair=p.getString("pair","");gen=p.getLong("accountGeneration",0L); if(current()&&!pair.isEmpty()&&saved==null)MapChoice.show(this);else status.setText("Choose a confirmed child and a fresh map session. Nothing displayed.");}
    @Override public void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data); if(request==55&&result==RESULT_OK&&data!=null&&data.getData()!=null&&current()&&!importing){Uri uri=data.getData(); if(!"content".equals(uri.getScheme())){status.setText("A document-provider map file is required.");return;} importing=true;status.setText("Importing and verifying public map data into private app storage. This can take time. Only exact verified July2026Central/Western packs are accepted. No child location is read yet. A cloud document provider may download your selected file."); new Thread(()->{try(InputStream in=getContentResolver().openInputStream(uri)){OfflineMapPack.Result r=OfflineMapPack.importPack(in,new File(getFilesDir(),"verified-maps"),this::current); runOnUiThread(()->{importing=false; if(!current())return; importedFile=r.file; openMap(r);});}catch(Exception e){runOnUiThread(()->{importing=false;if(current())status.setText("Map import not confirmed. Use the exact supported Central/Western July2026file and at least345 MB free storage. No location displayed. Failed partial imports are removed.");});}},"az-map-import").start();}}
    /**
     * Cached snapshots are ignored until one arrives from the server; after that, a cached
     * snapshot means the server link was lost, so the activity finishes.
     */
    void openMap(OfflineMapPack.Result r){if(!current())return;try{AndroidGraphicFactory.createInstance(getApplication());data=new MapFile(r.file);pairWatch=Cloud.pair(pair).addSnapshotListener(MetadataChanges.INCLUDE,(s,e)->{if(e!=null||s==null||!current()){finish();return;}if(s.getMetadata().isFromCache()){if(serverConfirmed)finish();return;}serverConfirmed=true;
            // Each server snapshot must show this parent, an active link approved by both sides,
            // and retentionDays between 1 and 90 equal to any value already seen; anything else
            // finishes the activity.
            Long d=s.getLong("retentionDays");if(!s.exists()||!uid.equals(s.getString("parent"))||!Boolean.TRUE.equals(s.getBoolean("active"))||!Boolean.TRUE.equals(s.getBoolean("parentOK"))||!Boolean.TRUE.equals(s.getBoolean("childOK"))||d==null||d<1||d>90||(retentionDays!=null&&!retentionDays.equals(d))){finish();return;}retentionDays=d;});map=new MapView(this);map.setBuiltInZoomControls(true);map.getMapScaleBar().setVisible(true);
        // The map takes all remaining height (weight 1), and a 1-second loop finishes the activity
        // as soon as current() turns false. If any step throws, the opened MapFile is closed so
        // the file handle is not left open.
        cache=new InMemoryTileCache(48);TileRendererLayer layer=new TileRendererLayer(cache,data,map.getModel().mapViewPosition,AndroidGraphicFactory.INSTANCE);layer.setXmlRenderTheme(MapsforgeThemes.MOTORIDER);map.getLayerManager().getLayers().add(layer);map.setCenter(data.boundingBox().getCenterPoint());map.setZoomLevel((byte)10); root.addView(map,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));TextView attribution=new TextView(this);attribution.setText("Map data: © OpenStreetMap contributors, ODbL. Local Mapsforge renderer. Map file may be outdated; not navigation or emergency guidance.");attribution.setTextColor(MainActivity.INK);root.addView(attribution);Button refresh=new Button(this);refresh.setText("Fetch selected child's retained history");root.addView(refresh);refresh.setOnClickListener(v->load());status.setText(r.region+" verified and loaded locally. No child fix yet. Pan and zoom locally; no tile provider request.");load();expiryHandler.post(new Runnable(){public void run(){if(!current()){finish();return;}expiryHandler.postDelayed(this,1000);}});}catch(Exception e){status.setText("Map file could not be opened. Use a trusted, supported seekable Mapsforge file. No location is displayed.");if(data!=null){data.close();data=null;}}}
    /**
     * Removes only the trail polylines; the marker is handled separately in load().
     */
    void clearHistory(){if(map==null)return;for(Polyline line:historyLayers)map.getLayerManager().getLayers().remove(line);historyLayers.clear();}
    /**
     * The link is re-read from the server before any report is shown. The cutoff starts the window
     * one minute inside the retention period: with days = 7, reports older than 7 days minus 60 s
     * are excluded.
     */
    void load(){if(!current()||map==null)return;long request=++requestId;clearHistory();if(marker!=null){map.getLayerManager().getLayers().remove(marker);marker=null;map.getLayerManager().redrawLayers();}status.setText("Checking current link and retained last-known report. No position displayed.");Cloud.pair(pair).get(Source.SERVER).addOnSuccessListener(pairDoc->{if(!current()||request!=requestId||!pairDoc.exists()||!uid.equals(pairDoc.getString("parent"))||!Boolean.TRUE.equals(pairDoc.getBoolean("active"))||!Boolean.TRUE.equals(pairDoc.getBoolean("parentOK"))||!Boolean.TRUE.equals(pairDoc.getBoolean("childOK"))){finish();return;}Long days=pairDoc.getLong("retentionDays");if(days==null||days<1||days>90||(retentionDays!=null&&!retentionDays.equals(days))){finish();return;}retentionDays=days;long cutoff=System.currentTimeMillis()-days*86400000L+60000L;
            // Newest first, so the first document is the latest report; at most 100 are fetched.
            Cloud.pair(pair).collection("reports").whereGreaterThanOrEqualTo("observed",new com.google.firebase.Timestamp(new Date(cutoff))).orderBy("observed",Query.Direction.DESCENDING).limit(100).get(Source.SERVER).addOnSuccessListener(snapshots->{if(!current()||request!=requestId)return;if(snapshots.isEmpty()){status.setText("No received location report. No connection or safety inference.");return;}
            // Reports missing any of lat, lon, accuracy or observed are skipped here rather than
            // drawn.
            List<MapHistoryPolicy.Point> points=new ArrayList<>();long now=System.currentTimeMillis();for(DocumentSnapshot d:snapshots){Double lt=d.getDouble("lat"),lo=d.getDouble("lon"),ac=d.getDouble("accuracy");com.google.firebase.Timestamp ts=d.getTimestamp("observed");if(lt!=null&&lo!=null&&ac!=null&&ts!=null)points.add(new MapHistoryPolicy.Point(lt,lo,ac,ts.toDate().getTime()));}
            // a point outside the map's coverage ends the current line; later points start a new one
            int drawn=0;long earliest=Long.MAX_VALUE;for(List<MapHistoryPolicy.Point> segment:MapHistoryPolicy.segments(points,now,days)){Polyline line=null;for(MapHistoryPolicy.Point point:segment){LatLong reported=new LatLong(point.lat,point.lon);if(!data.boundingBox().contains(reported)){line=null;continue;}earliest=Math.min(earliest,point.time);drawn++;if(line==null){Paint trail=AndroidGraphicFactory.INSTANCE.createPaint();trail.setColor(0xFF34D399);trail.setStyle(Style.STROKE);trail.setStrokeWidth(4f);line=new Polyline(trail,AndroidGraphicFactory.INSTANCE);historyLayers.add(line);map.getLayerManager().getLayers().add(line);}line.getLatLongs().add(reported);}}
            // The activity closes when the oldest drawn point would leave the retention window,
            // one minute early. With days = 1 and the oldest point 23 h old, the delay is about 1
            // h minus 60 s; the delay is never less than 1 ms.
            if(earliest!=Long.MAX_VALUE)expiryHandler.postDelayed(()->finish(),Math.max(1,earliest+days*86400000L-System.currentTimeMillis()-60000L));map.getLayerManager().redrawLayers();DocumentSnapshot d=snapshots.getDocuments().get(0);Double lat=d.getDouble("lat"),lon=d.getDouble("lon"),accuracy=d.getDouble("accuracy");com.google.firebase.Timestamp ts=d.getTimestamp("observed");
            // The newest report gets a marker only if its numbers are finite and in range, it is
            // still inside the window, and it is at most one minute in the future.
            if(lat==null||lon==null||accuracy==null||ts==null||!Double.isFinite(lat)||Math.abs(lat)>90||!Double.isFinite(lon)||Math.abs(lon)>180||!Double.isFinite(accuracy)||accuracy<0||ts.toDate().getTime()+days*86400000L-System.currentTimeMillis()<=0||ts.toDate().getTime()>System.currentTimeMillis()+60000){return;}
            // The circle radius is the reported accuracy in metres, kept between 1 and
            // MapHistoryPolicy.MAX_ACCEPTED_ACCURACY_METRES, so a huge or zero accuracy still
            // draws a bounded, visible circle.
            LatLong point=new LatLong(lat,lon);if(!data.boundingBox().contains(point)){status.setText("Last-known fix is outside this local map's coverage. Choose a suitable regional file. No fake map position drawn.");return;}Paint fill=AndroidGraphicFactory.INSTANCE.createPaint();fill.setColor(0x4434D399);Paint stroke=AndroidGraphicFactory.INSTANCE.createPaint();stroke.setStyle(Style.STROKE);stroke.setColor(0xFF34D399);stroke.setStrokeWidth(3);if(marker!=null)map.getLayerManager().getLayers().remove(marker);marker=new Circle(point,(float)Math.max(1,Math.min(accuracy,MapHistoryPolicy.MAX_ACCEPTED_ACCURACY_METRES)),fill,stroke);map.getLayerManager().getLayers().add(marker);map.setCenter(point);map.setZoomLevel((byte)14);status.setText("Up to100received retained points; "+drawn+" within map coverage. Lines join observations at most15minutes apart, not actual routes. Gaps/omissions do not imply safety.\nLast-known fix: "+DateFormat.getDateTimeInstance().format(ts.toDate())+"\nAccuracy ±"+accuracy+"m. Not a live position. Map file date: "+new Date(data.getMapFileInfo().mapDate));}).addOnFailureListener(e->{if(current()&&request==requestId)status.setText("Could not fetch reports. Map remains local; no online/offline conclusion.");});}).addOnFailureListener(e->{if(current()&&request==requestId)status.setText("Could not verify link. No private position displayed.");});}
    /**
     * Once a map is shown, leaving the foreground ends the activity, so a private position is not
     * kept on screen in the background.
     */
    @Override public void onStop(){super.onStop(); if(map!=null)finish();}
    /**
     * closed is set first so that the import thread's authorization check fails at its next chunk.
     * The MapFile is closed directly only when no MapView was created to release it.
     */
    @Override public void onDestroy(){closed=true;expiryHandler.removeCallbacksAndMessages(null);if(pairWatch!=null)pairWatch.remove();if(map!=null)map.destroyAll();else if(data!=null)data.close();if(cache!=null)cache.destroy();super.onDestroy();}
}
