package com.brabefen.luna.utils

import android.content.Context
import android.location.Location
import io.reactivex.Single

/** The app-wide location finder of the screens that save or show where a lock is. */
class RxLocationManager private constructor(private val delegate: RxLocationManagerDelegate) {

    /** A fix within [accuracyMeters], or a TimeoutException when none comes in time. */
    fun getCurrentLocation(context: Context, accuracyMeters: Int): Single<Location> =
        delegate.getCurrentLocation(context, accuracyMeters, LOCATION_TIMEOUT_SECONDS)

    companion object {
        private const val LOCATION_TIMEOUT_SECONDS = 30

        private val shared by lazy { RxLocationManager(GlobalRxLocationManager()) }

        @JvmStatic
        fun getInstance(): RxLocationManager = shared
    }
}
