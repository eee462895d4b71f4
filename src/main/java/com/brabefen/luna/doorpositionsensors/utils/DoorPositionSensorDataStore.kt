package com.brabefen.luna.doorpositionsensors.utils

import android.content.Context

/**
 * Per door position sensor (by serial), whether it has just been paired: the lock screen then
 * tells the user once that the sensor is getting ready.
 */
class DoorPositionSensorDataStore(application: Context) {

    private val preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isFirstTimeAfterPairing(serial: String): Boolean = preferences.getBoolean(key(serial), false)

    fun setIsFirstTimeAfterPairing(serial: String, firstTime: Boolean) {
        preferences.edit().putBoolean(key(serial), firstTime).apply()
    }

    private fun key(serial: String) = "first_time_after_pairing_$serial"

    private companion object {
        const val PREFERENCES_NAME = "door_position_sensor"
    }
}
