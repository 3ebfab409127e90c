package com.synoza.util;

import android.location.Location;

/**
 * Follows the device's location and tells the listener of each better fix.
 */
public interface LocationTracker {

    interface LocationUpdateListener {
        void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
    }

    void start(LocationUpdateListener update);

    void stop();
}
