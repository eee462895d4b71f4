package com.brabefen.luna.alarms_cameras_common.geofence

import android.os.Bundle

/** The number stored under [key], whatever its boxed type (Int, Long...), or null. */
@Suppress("DEPRECATION")
internal fun Bundle.getNumber(key: String): Number? = get(key) as? Number
