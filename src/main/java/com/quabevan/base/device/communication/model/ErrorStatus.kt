package com.quabevan.base.device.communication.model

import com.quabevan.base.util.Stringable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * Gson routes every ErrorStatus field through Deserializer, so the raw status string is mapped
 * with the same rules as decode.
 */
@JsonAdapter(ErrorStatus.Deserializer::class)
sealed class ErrorStatus(val status: String): Stringable {
    /**
     * Another error that wasn't in the list
     */
    class Other(status: String): ErrorStatus(status) {
        /**
         * Other is a plain class, not a data object, so without this it would print as a class
         * name and hash instead of the status it carries.
         */
        override fun toString(): String {
            return "Other($status)"
        }
    }

    /**
     * The error was received but no data was found to parse it
     */
    data object Unknown: ErrorStatus("UNKNOWN")

    /**
     * The lock was disconnected
     */
    data object Disconnected: ErrorStatus("DISCONNECT")

    /**
     * Keycode is disabled
     */
    data object KeycodeDisable: ErrorStatus("KEYCODE_DISABLE")

    /**
     * Invalid access to keycode
     */
    data object KeycodeInvalidAccess: ErrorStatus("KEYCODE_INVALID_ACCESS")

    /**
     * No space available on lock for keycode
     */
    data object KeycodeNoSpace: ErrorStatus("KEYCODE_NOSPACE")

    /**
     * Key code in use on lock
     */
    data object KeycodeExistingKey: ErrorStatus("KEYCODE_EXISTING_KEY")

    /**
     * Key code slot in use on lock
     */
    data object KeycodeSlotInUse: ErrorStatus("KEYCODE_SLOT_IN_USE")

    /**
     * Temperature error
     */
    data object OverTemperature: ErrorStatus("OVERTEMP")

    /**
     * Battery Voltage error
     */
    data object BatteryLow: ErrorStatus("VBAT_LOW")

    /**
     * Mag Sensor error
     */
    data object MagRead: ErrorStatus("MAG_READ")

    /**
     * Mag Sensor error
     */
    data object MagBadData: ErrorStatus("MAG_BAD_DATA")

    /**
     * Mechanism error
     */
    data object MechTimeout: ErrorStatus("MECH_TIMEOUT")

    /**
     * Mechanism error
     */
    data object MechMotpol: ErrorStatus("MECH_MOTPOL")

    /**
     * Mechanism error
     */
    data object MechTimeCal: ErrorStatus("MECH_TIMEOUT_CAL")

    /**
     * Mechanism error
     */
    data object MechPositionError: ErrorStatus("MECH_POSITION")

    /**
     * Mechanism error
     */
    data object MechBackOff: ErrorStatus("MECH_BACKOFF")

    /**
     * Parameter error
     */
    data object ParamNotPaired: ErrorStatus("PARAM_NOT_PAIRED")

    /**
     * Parameter error
     */
    data object ParamNotReadable: ErrorStatus("PARAM_NOT_READABLE")

    /**
     * Not authorized
     */
    data object NotAuthorized: ErrorStatus("NOT_AUTHORIZED")

    /**
     * Wifi Setup error
     */
    data object SsidIs5Ghz: ErrorStatus("SSID_IS_5GHZ")

    /**
     * Wifi Setup error
     */
    data object WrongKey: ErrorStatus("WRONG_KEY")

    /**
     * Wifi Setup error
     */
    data object SsidNotFound: ErrorStatus("NOT_FOUND")

    /**
     * Wifi Setup Error
     */
    data object WifiSetupBusy: ErrorStatus("BUSY")

    /**
     * Duplicate RFID
     */
    data object RfidDuplicate: ErrorStatus("RFID_EXISTING_ID")

    /**
     * Another thread is busy with lock request
     */
    data object LockIsBusy: ErrorStatus("LOCK_IS_BUSY")

    /**
     * Command thread has time outs when waiting for lock response
     */
    data object LockCommandTimeout: ErrorStatus("LOCK_COMMAND_TIMEOUT")

    /**
     * Data thread has time outs when waiting for lock response
     */
    data object LockDataTimeout: ErrorStatus("LOCK_DATA_TIMEOUT")

    /**
     * Lock is not advertising
     */
    data object LockNotAdvertising: ErrorStatus("LOCK_NOT_ADVERTISING")

    /**
     * The lock is already reading the log so no new request was added
     */
    data object ReadingLog: ErrorStatus("READING_LOG")

    /**
     * The lock has no log to be read
     */
    data object EmptyLog: ErrorStatus("EMPTY_LOG")

    /**
     * Keycode operation timed out
     */
    data object KeycodeTimeout: ErrorStatus("KEYCODE_TIMEOUT")

    /**
     * Bridge: Lock cannot be determined if online or offline
     */
    data object BridgeOffline: ErrorStatus("BRIDGE_OFFLINE")

    /**
     * Bridge: Lock is currently in communication with another user
     */
    data object BridgeInUse: ErrorStatus("BRIDGE_INUSE")

    /**
     * External timeout
     */
    data object ExtTimeout: ErrorStatus("EXT_TIMEOUT")

    /**
     * Cached Operation: Cached Operation failed because something unexpected happened.
     */
    data object OperationCacheInvalid: ErrorStatus("OPERATION_CACHE_INVALID")

    /**
     * Cached Operation: Sync was attempted before the operation was completed.
     */
    data object OperationCacheTimeout: ErrorStatus("OPERATION_CACHE_TIMEOUT")

    /**
     * The lock failed but provided the ERRNO_INTERNAL error message
     */
    data object InternalFailure: ErrorStatus("ERRNO_INTERNAL")

    class Deserializer: com.google.gson.JsonDeserializer<ErrorStatus> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ErrorStatus? {
            // A "COMM_SUCCESS" value yields null here, so a field read through this adapter can be
            // null when no error occurred.
            return decode(json.asString, Unknown)
        }

    }

    companion object {
        /**
         * The default lazy is synchronized, so the map is built once on first use and shared
         * across threads.
         */
        private val lazyStatusMap by lazy { createStatusMap() }

        private fun createStatusMap(): Map<String, ErrorStatus> {
            // associateBy keeps the last entry for a repeated key, so every status string must
            // stay unique or one object becomes unreachable by decode.
            return ErrorStatus::class.sealedObjectInstances().associateBy {
                it.status
            }
        }

        fun getStatusMap(): Map<String, ErrorStatus> {
            return lazyStatusMap
        }

        /**
         * Returns null for success, ifNull for a missing status, and otherwise always a non-null
         * status, falling back to Other for unlisted strings.
         */
        fun decode(status: String?, ifNull: ErrorStatus?): ErrorStatus? {
            return when {
                status == null -> ifNull
                // Checked before the map lookup so that success never turns into an error.
                status == "COMM_SUCCESS" -> null
                status in getStatusMap() -> getStatusMap()[status]
                // Exact matches win first, so "ERRNO_INTERNAL" gives InternalFailure, while
                // "ERRNO_LOCK_IS_BUSY" only matches after the prefix is stripped and gives
                // LockIsBusy.
                status.removePrefix("ERRNO_") in getStatusMap() -> getStatusMap()[status.removePrefix("ERRNO_")]
                else -> Other(status)
            }
        }
    }
}
