/*
 * Runs a visible foreground service that listens to the GPS and network providers and stores each
 * accepted fix in preferences. When started with the share extra, it also reports fixes and
 * evaluates geofences. Each start captures account, role, generation, pair and the sharing flag in
 * fields, and current() compares these with live state before a fix is used. In sharing mode, a
 * listener on the pair document stops the service when the link is no longer active and approved
 * for this child, and startEpoch makes callbacks from earlier starts do nothing. Destroying the
 * service clears the upload queue and turns sharing off.
 */
package com.raldelor.safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.firestore.ListenerRegistration;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground location service. It records local fixes and reports them only when
 * a child has enabled sharing; it stops itself when the account, role, pair or
 * consent state no longer matches what it was started with.
 */
public class LocationService extends Service implements LocationListener {
  /**
   * Kept so updates from a previous start can be removed on restart and in onDestroy.
   */
  LocationManager manager;
  /**
   * Listener on the selected pair document. It is replaced on each start and removed in onDestroy.
   */
  ListenerRegistration linkWatch;
  /**
   * sharing is this start's share extra. active is true from a start until onDestroy, and
   * current() requires it.
   */
  boolean sharing, active;
  /**
   * startEpoch increases on every start and on destroy, and a pair callback acts only while its
   * captured epoch still equals it. generation is the accountGeneration read at start.
   */
  long startEpoch, generation;
  /**
   * Snapshot taken at start that current() compares with live values.
   */
  String account, role, selectedPair;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's Stop action arrives here. Sharing is turned off before stopping, so
    // onDestroy and any pending current() check see it off.
    if (intent != null && "STOP".equals(intent.getAction())) {
      getSharedPreferences("safety", MODE_PRIVATE)
          .edit()
          .putBoolean("shareLocation", false)
          .apply();
      stopSelf();
      // A system restart must not resurrect a tracker after explicit opt-out.
      return START_NOT_STICKY;
    }
    // Incrementing before anything else makes callbacks registered by an earlier start, including
    // ones already queued, fail the epoch check.
    long epoch = ++startEpoch;
    // Dropping the old location and pair listeners avoids duplicate updates when the service is
    // started again while already running.
    if (manager != null) manager.removeUpdates(this);
    if (linkWatch != null) {
      linkWatch.remove();
      linkWatch = null;
    }
    active = true;
    account = Cloud.uid();
    role = getSharedPreferences("safety", MODE_PRIVATE).getString("role", "");
    generation = getSharedPreferences("safety", MODE_PRIVATE).getLong("accountGeneration", 0);
    // Sharing comes only from the start intent; a missing intent or extra means local-only mode.
    sharing = intent != null && intent.getBooleanExtra("share", false);
    selectedPair = getSharedPreferences("safety", MODE_PRIVATE).getString("pair", "");
    // Storing the flag makes current() hold for this start; if any code later turns it off,
    // current() fails and sharing fixes are ignored.
    getSharedPreferences("safety", MODE_PRIVATE)
        .edit()
        .putBoolean("shareLocation", sharing)
        .apply();
    if (sharing) {
      // Sharing requires a selected pair, a signed-in account and the child role.
      if (selectedPair.isEmpty() || Cloud.uid().isEmpty() || !"Child".equals(role)) {
        stopSelf();
        return START_NOT_STICKY;
      }
      // Watch the pair document and stop if it was changed or deactivated.
      if (linkWatch != null) linkWatch.remove();
      // The lambda captures this start's epoch, and the registration is kept so the next start or
      // onDestroy can remove it.
      linkWatch = Cloud.pair(selectedPair).addSnapshotListener((snapshot, error) -> {
        // Ignore callbacks from a superseded start or a no longer current service.
        if (epoch != startEpoch || !current()) return;
        // Snapshots served from cache are ignored, so only a server-confirmed document that is
        // missing, inactive, lacks either approval flag, or names another child stops sharing. Any
        // listener error also stops it and leaves a message.
        if (error != null
            || (snapshot != null
                && !snapshot.getMetadata().isFromCache()
                && (!snapshot.exists()
                    || !Boolean.TRUE.equals(snapshot.getBoolean("active"))
                    || !Boolean.TRUE.equals(snapshot.getBoolean("parentOK"))
                    || !Boolean.TRUE.equals(snapshot.getBoolean("childOK"))
                    || !Cloud.uid().equals(snapshot.getString("child"))))) {
          SharedPreferences.Editor editor =
              getSharedPreferences("safety", MODE_PRIVATE)
                  .edit()
                  .putBoolean("shareLocation", false);
          if (error != null) {
            editor.putString("syncError", "Link verification failed; sharing stopped.");
          }
          editor.apply();
          stopSelf();
        }
      });
    }
    // Re-creating a channel with an existing id does not add a second channel, so repeated starts
    // can run this safely.
    NotificationChannel channel =
        new NotificationChannel(
            "location", "Visible location service", NotificationManager.IMPORTANCE_LOW);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(channel);
    PendingIntent open = PendingIntent.getActivity(
        this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    // Stop restarts this service with action STOP, which the top of onStartCommand handles.
    PendingIntent stop =
        PendingIntent.getService(
            this,
            2,
            new Intent(this, LocationService.class).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE);
    // Title and text differ by mode, so the notification shows whether fixes go to a parent.
    Notification note = new Notification.Builder(this, "location")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(
            sharing
                ? "AZ Safety: parent location sharing enabled"
                : "AZ Safety: local location check active")
        .setContentText(
            sharing
                ? "Parent sharing enabled. Delivery depends on network. Tap Stop."
                : "Local check only. Nothing sent to a parent.")
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
        .build();
    try {
      // A failure here or while registering falls through to the outer catch, which stops the
      // service.
      startForeground(20, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      boolean updates = false;
      // Each enabled provider is asked for updates at most every 60,000 ms (one minute) and only
      // after 25 m of movement. A provider without permission throws SecurityException and is
      // skipped while the other is still tried.
      for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (manager.isProviderEnabled(provider)) {
          try {
            manager.requestLocationUpdates(provider, 60_000, 25, this);
            updates = true;
          } catch (SecurityException ignored) {}
        }
      }
      // When neither provider registered, the label records why and the service stops instead of
      // idling in the foreground.
      if (!updates) {
        getSharedPreferences("safety", MODE_PRIVATE)
            .edit()
            .putString("fixLabel", "No enabled provider with permission. No location recorded.")
            .apply();
        stopSelf();
        return START_NOT_STICKY;
      }
    } catch (Exception ignored) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Every path returns not sticky, so the system does not restart tracking by itself; a restart
    // needs a fresh intent carrying the share choice.
    return START_NOT_STICKY;
  }

  /**
   * True only while this instance is active and the signed-in uid, role and accountGeneration
   * still match the values captured at start. In sharing mode, the pair must also match and
   * shareLocation must still be true; local mode skips those two checks.
   */
  boolean current() {
    SharedPreferences sp = getSharedPreferences("safety", MODE_PRIVATE);
    return active
        && account != null
        && account.equals(Cloud.uid())
        && role != null
        && role.equals(sp.getString("role", ""))
        && generation == sp.getLong("accountGeneration", 0)
        && (!sharing
            || (selectedPair != null
                && selectedPair.equals(sp.getString("pair", ""))
                && sp.getBoolean("shareLocation", false)));
  }

  @Override
  public void onLocationChanged(Location location) {
    // A fix is dropped silently when current() fails or LocationFixPolicy rejects its coordinates,
    // accuracy or time against now.
    if (!current()
        || location == null
        || !LocationFixPolicy.valid(
            location.getLatitude(),
            location.getLongitude(),
            location.getAccuracy(),
            location.getTime(),
            System.currentTimeMillis())) return;
    if (location.isFromMockProvider()) {
      // Mock fixes are neither stored nor reported.
      getSharedPreferences("safety", MODE_PRIVATE)
          .edit()
          .putString("fixLabel", "Android marked this fix as mock. Not stored as a real location.")
          .apply();
      return;
    }
    // Locale.US fixes the decimal point, so 12.345678 becomes 12.34568; the date still uses the
    // device's default locale.
    String message =
        String.format(
            Locale.US,
            "%.5f, %.5f\nAccuracy: ±%.0f m\nRecorded: %s\nLast known local fix, not a live child report.",
            location.getLatitude(),
            location.getLongitude(),
            location.getAccuracy(),
            DateFormat.getDateTimeInstance().format(new Date(location.getTime())));
    // Coordinates go in as strings because SharedPreferences has no double type and a float would
    // lose precision.
    getSharedPreferences("safety", MODE_PRIVATE)
        .edit()
        .putString("lat", Double.toString(location.getLatitude()))
        .putString("lon", Double.toString(location.getLongitude()))
        .putString("fixLabel", message)
        .putFloat("fixAccuracy", location.getAccuracy())
        .putLong("fixTime", location.getTime())
        .apply();
    // Only in sharing mode does a fix go beyond preferences; local mode stops after the save
    // above.
    if (sharing) {
      Cloud.report(this, "location", location);
      Geofences.evaluate(this, location);
    }
  }

  @Override
  public void onDestroy() {
    // Clearing active and bumping the epoch first makes any pending location or pair callback do
    // nothing.
    active = false;
    startEpoch++;
    // The queue is cleared on every destroy, so records not yet uploaded are discarded whenever
    // the service stops.
    LocationQueue.clear(this);
    getSharedPreferences("safety", MODE_PRIVATE).edit().putBoolean("shareLocation", false).apply();
    if (linkWatch != null) linkWatch.remove();
    if (manager != null) manager.removeUpdates(this);
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}
}
