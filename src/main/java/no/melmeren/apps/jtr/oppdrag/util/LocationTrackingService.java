/*
 * Keeps the app in the foreground with an ongoing low-importance notification and passes location
 * fixes to the application object. onCreate creates the notification channel on Android O and
 * later and calls startForeground. Only if fine location permission is granted does it register
 * one listener with each enabled provider except the passive one, and every fix goes to
 * JtrApplication.setLastLocation. onDestroy unregisters that same listener and removes the
 * notification.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;

/**
 * Foreground service that runs while the user is logged in and online. Each location fix goes to
 * JtrApplication.setLastLocation, and the next backend request carries it.
 */
public class LocationTrackingService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "location_tracking";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Both values go to requestLocationUpdates for each provider as the minimum time (60 000 ms)
     * and minimum movement (25 m) between updates.
     */
    private static final long MIN_TIME_MS = 60 * 1000L;
    private static final float MIN_DISTANCE_M = 25f;

    private LocationManager locationManager;

    /**
     * A single listener instance serves every provider, so the one removeUpdates call in onDestroy
     * unregisters all of them; it must stay the same object for that to work.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            ((JtrApplication) getApplication()).setLastLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // NotificationChannel exists only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Posisjon", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Du er pålogget")
                .setContentText("Posisjonen din deles mens du er pålogget")
                .setOngoing(true)
                .build();
        // startForeground runs before the permission check, so the notification is shown even when
        // no location is requested.
        startForeground(NOTIFICATION_ID, notification);

        // Permissions are asked for at start-up; without them no location is taken
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // locationManager stays null when permission is missing, which is why onDestroy checks
            // it before calling removeUpdates.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                // The passive provider delivers only fixes that other requests produce, so it gets
                // no request of its own.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // With the main looper given, onLocationChanged is always called on the main
                    // thread.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed,
        // without redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
