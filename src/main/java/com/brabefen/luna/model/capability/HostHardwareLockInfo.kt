/*
 * Holds a lock host's hardware capability flags, built from a server JSON object and passed
 * between Android components as a Parcelable. fromJson is the only builder here. It unwraps an
 * optional outer object and parses the hexadecimal hardware ID. It then reads each flag by its
 * server key, substituting a default when a key is absent. toString renders the instance back out
 * as JSON through Gson.
 */
package com.brabefen.luna.model.capability

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HostHardwareLockInfo(
    val firmwareHostHardwareID: Int,
    val doorSenseRequired: Boolean,
    var unlatchEnabled: Boolean,
    val autoUnlockAllowed: Boolean,
    val autoLockAllowed: Boolean,
    val calibrationStepsNeeded: Boolean,
    val flipupHandle: Boolean,
    val decoupledCylinder: Boolean,
    val unlatchOnly: Boolean,
    val noDeadbolt: Boolean,
    val numberOfRelays: Int, // -1 when not provided
    val autoUnlockScheduledAllowed: Boolean,
    val transformsUnlockToUnlatch: Boolean
) : Parcelable {
    /**
     * Server JSON key names read by fromJson; a mismatched name silently yields that field's
     * default, since a missing key is not treated as an error.
     */
    companion object {
        private const val FWHHID_SERVER_KEY = "fwhhID"
        private const val DOORSENSE_SERVER_KEY = "doorsenseRequired"
        private const val UNLATCH_SERVER_KEY = "unlatch"
        private const val AUTOUNLOCK_SERVER_KEY = "autoUnlock"
        private const val AUTOLOCK_SERVER_KEY = "autoLock"
        private const val CALIBRATION_STEPS_SERVER_KEY = "calibrationSteps"
        private const val FLIPUP_HANDLED_SERVER_KEY = "flipupHandle"
        private const val DECOUPLED_CYLINDER_KEY = "decoupledCylinder"
        private const val UNLATCH_ONLY_KEY = "unlatchOnly"
        private const val NO_DEADBOLT_KEY = "noDeadbolt"
        private const val NUMBER_OF_RELAYS_KEY = "numberOfRelays"
        private const val AUTOUNLOCK_SCHEDULED_ALLOWED = "supportsAutoUnlockScheduled"
        private const val TRANSFORMS_UNLOCK_TO_UNLATCH = "transformsUnlockToUnlatch"
        private const val WRAPPER_LOCK = "lock"

        private const val HEX_PREFIX = "0x"
        private const val HEX_RADIX = 16

        @JvmStatic
        fun fromJson(jsonObject: JsonObject): HostHardwareLockInfo {
            // If the json object contains an inner object with "lock", then it's the wrapper content otherwise it's the
            // non-wrapped object itself
            val inner = when {
                // If the "lock" value is not a JSON object, asJsonObject throws instead of falling
                // back to the outer object.
                jsonObject.has(WRAPPER_LOCK) -> jsonObject[WRAPPER_LOCK].asJsonObject
                else -> jsonObject
            }

            val fwhhid = when {
                // The ID arrives as a hex string with an optional 0x prefix, so "0x1A" and "1A"
                // both give 26; a non-hex string throws NumberFormatException.
                inner.has(FWHHID_SERVER_KEY) ->
                    inner[FWHHID_SERVER_KEY].asString.removePrefix(HEX_PREFIX).toInt(HEX_RADIX)
                else -> 0 // Defaults to 0 when the key is missing
            }

            // Each absent boolean key becomes false and an absent numberOfRelays becomes -1, so a
            // bare {} yields ID 0 with every flag off.
            return HostHardwareLockInfo(
                firmwareHostHardwareID = fwhhid,
                doorSenseRequired = inner[DOORSENSE_SERVER_KEY]?.asBoolean ?: false,
                unlatchEnabled = inner[UNLATCH_SERVER_KEY]?.asBoolean ?: false,
                autoUnlockAllowed = inner[AUTOUNLOCK_SERVER_KEY]?.asBoolean ?: false,
                autoLockAllowed = inner[AUTOLOCK_SERVER_KEY]?.asBoolean ?: false,
                calibrationStepsNeeded = inner[CALIBRATION_STEPS_SERVER_KEY]?.asBoolean ?: false,
                flipupHandle = inner[FLIPUP_HANDLED_SERVER_KEY]?.asBoolean ?: false,
                decoupledCylinder = inner[DECOUPLED_CYLINDER_KEY]?.asBoolean ?: false,
                unlatchOnly = inner[UNLATCH_ONLY_KEY]?.asBoolean ?: false,
                noDeadbolt = inner[NO_DEADBOLT_KEY]?.asBoolean ?: false,
                numberOfRelays = inner[NUMBER_OF_RELAYS_KEY]?.asInt ?: -1,
                autoUnlockScheduledAllowed = inner[AUTOUNLOCK_SCHEDULED_ALLOWED]?.asBoolean ?: false,
                transformsUnlockToUnlatch = inner[TRANSFORMS_UNLOCK_TO_UNLATCH]?.asBoolean ?: false
            )
        }
    }

    /**
     * Gson writes the Kotlin property names, such as firmwareHostHardwareID, not the server keys
     * that fromJson reads.
     */
    override fun toString() = Gson().toJson(this@HostHardwareLockInfo)
}
