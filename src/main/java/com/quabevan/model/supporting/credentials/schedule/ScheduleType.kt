/*
 * Closed set of schedule kinds, each object carrying its lowercase string form, with valueOf
 * mapping text back to an object.
 */
package com.quabevan.model.supporting.credentials.schedule

import java.util.Locale

sealed class ScheduleType(val value: String) {
    object Recurring: ScheduleType(RECURRING)
    object Temporary: ScheduleType(TEMPORARY)
    object Always: ScheduleType(ALWAYS)
    object Unknown: ScheduleType(UNKNOWN)

    companion object {
        const val RECURRING = "recurring"
        const val TEMPORARY = "temporary"
        const val ALWAYS = "always"
        const val UNKNOWN = "unknown"

        /**
         * Lowercases with Locale.ROOT, so "Recurring" and "RECURRING" both match; any other text,
         * including empty, becomes Unknown.
         */
        fun valueOf(string: String): ScheduleType {
            return when (string.lowercase(Locale.ROOT)) {
                RECURRING -> Recurring
                TEMPORARY -> Temporary
                ALWAYS -> Always
                else -> Unknown
            }
        }
    }

}
