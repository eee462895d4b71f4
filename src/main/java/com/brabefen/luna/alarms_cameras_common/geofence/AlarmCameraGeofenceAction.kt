/*
 * Defines the geofence actions, each carrying its string value, with a lookup that turns that
 * string back into the constant.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

enum class AlarmCameraGeofenceAction(val value: String) {
    DISABLE_PRIVACY("disable"),
    ENABLE_PRIVACY("enable"),
    AWAY_ARM("away_arm"),
    DISARM("disarm");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or any unlisted string gives null, e.g.
         * "away_arm" gives AWAY_ARM but "arm" gives null.
         */
        fun from(string: String?): AlarmCameraGeofenceAction? = when (string) {
            DISABLE_PRIVACY.value -> DISABLE_PRIVACY
            ENABLE_PRIVACY.value -> ENABLE_PRIVACY
            AWAY_ARM.value -> AWAY_ARM
            DISARM.value -> DISARM
            else -> null
        }
    }
}
