/*
 * Wraps a firmware version string. The private constructor routes creation through parse, which
 * folds the literals unknown and undefined into the shared UNKNOWN instance.
 */
package com.quabevan.base.device.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FirmwareVersion private constructor(val value: String) : Parcelable {

    companion object {
        const val VALUE_UNDEFINED = "undefined"

        val UNKNOWN = FirmwareVersion("unknown")

        @JvmStatic
        fun parse(value: String): FirmwareVersion {
            // Example: parse("undefined") returns UNKNOWN, whose toString gives "unknown", so the
            // original spelling is not kept.
            return when (value) {
                "unknown",
                VALUE_UNDEFINED -> UNKNOWN
                else -> FirmwareVersion(value)
            }
        }
    }

    override fun toString() = value
}
