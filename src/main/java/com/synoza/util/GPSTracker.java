/*
 * Takes a one-time snapshot of the last known location when constructed, and offers a dialog that
 * sends the user to the location settings. Nothing is refreshed afterwards, so a newer fix needs a
 * new instance.
 */
package com.synoza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.synoza.appdialog.R;

/**
 * The last known location, from GPS or else the network.
 */
public class GPSTracker {

    private final Context mContext;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                // GPS is asked first; the network only when GPS gave nothing.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            } catch (SecurityException e) {
                // Without permission the location is cleared, and the loop still tries the next
                // provider.
                location = null;
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Callers must check canGetLocation first; with no location this throws a
     * NullPointerException.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /** Asks the user to turn location on, and opens the location settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle)
                .setTitle(R.string.title_info)
                .setMessage(R.string.location_permission_rationale)
                .setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system screen for turning location sources on.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
