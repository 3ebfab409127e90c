/*
 * Tracks the location from GPS and the network at once. start registers both providers and replays
 * a recent cached fix. Each fix goes through onLocationChanged, which keeps it only when it
 * improves on the last kept fix and then hands the old and new fix to the listener. stop clears
 * the listener first, so fixes that arrive late are dropped.
 */
package com.synoza.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Listens to GPS and the network together, so that the first good fix of either arrives; later
 * fixes count when they come from GPS or are more accurate.
 */
public class FallbackLocationTracker implements LocationTracker, LocationListener {

    private static final String LOG_TAG = "FallbackLocationTracker";
    /**
     * Two minutes; a cached fix older than this is not replayed on start.
     */
    private static final long MAX_AGE_MS = 2 * 60 * 1000;

    private final LocationManager locationManager;
    private LocationUpdateListener listener;
    /**
     * Kept across stop and start, so after a restart a network fix must still beat the accuracy of
     * this one.
     */
    private Location lastLocation;
    /**
     * The time the kept fix arrived here, not the fix's own time.
     */
    private long lastTime;

    public FallbackLocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start(LocationUpdateListener update) {
        listener = update;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // At least 1 s between updates and no minimum distance.
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && System.currentTimeMillis() - known.getTime() < MAX_AGE_MS) {
                        onLocationChanged(known);
                    }
                }
            } catch (SecurityException e) {
                // A provider without permission is skipped, and the other one still starts.
                Log.w(LOG_TAG, "No permission for " + provider);
            }
        }
    }

    @Override
    public void stop() {
        listener = null;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener == null) {
            return;
        }
        // A smaller accuracy value is a tighter radius: with a kept 50 m fix, a network fix of 30
        // m is kept and one of 80 m dropped; a GPS fix is kept whatever its accuracy.
        if (lastLocation == null || LocationManager.GPS_PROVIDER.equals(location.getProvider())
                || location.getAccuracy() < lastLocation.getAccuracy()) {
            Location oldLocation = lastLocation;
            long oldTime = lastTime;
            lastLocation = location;
            lastTime = System.currentTimeMillis();
            // On the first fix the old location is null and the old time 0.
            listener.onUpdate(oldLocation, oldTime, lastLocation, lastTime);
        }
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
}
