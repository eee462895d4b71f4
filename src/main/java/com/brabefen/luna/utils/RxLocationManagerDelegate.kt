package com.brabefen.luna.utils

import android.content.Context
import android.location.Location
import io.reactivex.Single

/** Finds the phone's current location, accepting a fix only once it is accurate enough. */
interface RxLocationManagerDelegate {
    fun checkoutLocation(locationResultDelegate: LocationResultDelegate, accuracyMeters: Int, func: Runnable)

    fun getCurrentLocation(context: Context, accuracyMeters: Int, locationTimeout: Int): Single<Location>
}
