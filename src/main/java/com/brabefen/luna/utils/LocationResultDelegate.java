package com.brabefen.luna.utils;

import android.location.Location;

/** Hands a location check the last location a location update delivered. */
public interface LocationResultDelegate {
    Location getLastLocation();
}
