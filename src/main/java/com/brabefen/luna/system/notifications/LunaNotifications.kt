/*
 * Holds shared notification IDs, action strings, the active-notification limit, the ring timeout
 * and the default icon as compile-time constants. They sit in a companion object, so callers read
 * them without creating an instance.
 */
package com.brabefen.luna.system.notifications

import com.brabefen.luna.R

class LunaNotifications {
    companion object {
        const val RINGING_NOTIFICATION_ID = 1337
        const val MISSED_CALL_NOTIFICATION_ID = 41884
        const val RFR_NOTIFICATION_ID = 2002
        const val ORCHESTRA_NOTIFICATION_ID = 2001
        const val CRITICAL_NOTIFICATION_ID = 112112
        const val MAX_ACTIVE_NOTIFICATIONS = 25
        const val STANDARD_NOTIFICATION_ICON = R.drawable.ic_brabefen_notification

        const val DOORBELL_RING_NOTIFICATION_ACTION = "DOORBELL_RING_NOTIFICATION_ACTION"
        const val DOORBELL_RING_NOTIFICATION_TIMEOUT_SECS: Long = 30
        const val DOORBELL_ACTIVITY_NOTIFICATION_ANSWERED = "DOORBELL_ACTIVITY_NOTIFICATION_ANSWERED"
        const val DOORBELL_ACTIVITY_NOTIFICATION_ANSWERED_BY_OTHER = "DOORBELL_ACTIVITY_NOTIFICATION_ANSWERED_BY_OTHER"

        /**
         * These four bases are 10,000,000 apart, so a base plus any offset below 10,000,000 stays
         * below the next higher base and within Int range.
         */
        const val ALARMS_CAMERAS_GEOFENCES_BASE_ID = 1910000000
        const val DOORBELL_INTERNAL_INTEGRATION_RECORDING_ID = 1900000000
        const val DOORBELL_ONDEMAND_RECORDING_ID = 1890000000
        const val DOORBELL_MOTION_DETECTED_ID = 1880000000
    }
}
