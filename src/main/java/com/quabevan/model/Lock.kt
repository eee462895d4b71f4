/*
 * Holds the state of one lock as mutable properties, answers a few sensor-capability questions
 * from the runtime subclass, and builds instances in its companion. There are two ways to build
 * one: fromJson reads a few keys from a Gson JsonObject, and fromLockData copies a fixed set of
 * properties from a LockData. Every property starts at null, an empty collection, false, -1 or
 * true, so any value a builder does not set keeps that default. No call order is needed between
 * the builders and the capability checks.
 */
package com.quabevan.model

import com.quabevan.ble.supporting.OfflineKeys
import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.lock.BatteryInfo
import com.quabevan.model.data.lock.BatteryWarningPopup
import com.quabevan.model.data.lock.GeofenceLimits
import com.quabevan.model.data.lock.HostLockInfo
import com.quabevan.model.data.lock.Invitation
import com.quabevan.model.data.lock.KeypadInformation
import com.quabevan.model.data.lock.LockData
import com.quabevan.model.data.lock.LockStatusDetails
import com.quabevan.model.devices.locks.Helios
import com.quabevan.model.devices.locks.Titan
import com.quabevan.model.devices.locks.Unity
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.util.parseAsJodaTimeUTC
import com.google.gson.JsonObject

import java.io.Serializable
import java.util.HashMap

import org.joda.time.DateTime

@Deprecated(
    "Avoid Lock Info classes to prevent complicate things, use wrapper class instead"
)
/**
 * Open so that device subclasses such as Titan, Unity and Helios can extend it. The capability
 * methods below depend on which of these subclasses an instance is.
 */
open class Lock : Device(), Serializable {
    var messagingProtocol: String? = null
    var messagingUrl: String? = null
    var pubsubChannel: String? = null
    var pubsubURL: String? = null
    var remoteOperateSecret: String? = null
    var name: String? = null
    var macAddress: String? = null

    // The serial number of the lock.
    var serial: String? = null

    var hostHardwareId: String? = null
    var hostLockInfo: HostLockInfo? = null
    var statusDetails: LockStatusDetails? = null
    var houseName: String? = null

    /**
     * Neither builder assigns this, so a lock created by fromJson or fromLockData keeps -1.
     */
    var type = -1
    var id: String? = null
    var houseId: String? = null
    var isGalileo = false
    /**
     * Credentials grouped by their Credential.State. An empty map means no codes were supplied.
     */
    var entryCodes: Map<Credential.State, List<Credential>> = mapOf()
    /**
     * Schedule rules looked up by a string key. The default is an empty, writable HashMap.
     */
    var ruleHash: MutableMap<String, Rule> = HashMap()
    var users: List<User>? = null
    var offlineKeys: OfflineKeys? = null
    var supportsEntryCodes = false

    var doorAjarTiming: Int? = null

    @Deprecated(
        "Please use `firmwareVersions` instead as this will be removed at some time in the future",
        ReplaceWith("firmwareVersions", "java.util.HashMap<kotlin.String, kotlin.String>")
    )
    var firmwareVersion: String? = null
    /**
     * fromJson fills this with at most one entry, keyed by the JSON key itself, for example
     * {"currentFirmwareVersion" to "1.2"}.
     */
    var firmwareVersions: Map<String, String> = mapOf()

    // -1 until a battery level is known.
    var battery = -1.0

    // Additional battery information related to this lock.
    var batteryInfo: BatteryInfo? = null

    var homeKitSetupPayload: String? = null
    var batteryWarningPopup: BatteryWarningPopup? = null

    var connectedKeypad: KeypadInformation? = null
    var bridge: Bridge? = null
    var connectedBridge: Bridge? = null
    var calibrated = false

    // The date and time the lock was added.
    var created: DateTime? = null
    var timezone: String? = null

    var updated: DateTime? = null

    var invitations = listOf<Invitation>()
    var isHomeKitEnabled = false

    var geofenceLimits: GeofenceLimits? = null
    var isZWaveEnabled = false

    var integrationMode = false
    var accessScheduleAllowed = true
    /**
     * Values are nullable Longs, so a present key can still carry no number.
     */
    var parametersToSet: Map<String, Long?> = mapOf()

    // This field holds information about the keypad which is paired to the lock.
    var keypad: Keypad? = null

    var sku: String? = null
    var moduleEnrollmentStatus: String? = null
    var moduleSerialNumber: String? = null
    var doorPositionSensorID: String? = null

    /**
     * Titan instances get 0.0 and every other lock gets 1000.0. A plain Lock from either builder
     * is never a Titan, so it returns 1000.0.
     */
    fun accelerometerOffset(): Double =
        if (this is Titan) 0.0 else 1000.0

    /**
     * False only for Unity and Helios instances, including their subclasses. It is true for a
     * plain Lock.
     */
    fun hasMagnetometer(): Boolean {
        return !(this is Unity) && !(this is Helios)
    }

    /**
     * Returns true unconditionally for every lock type.
     */
    fun hasAccelerometer(): Boolean {
        return true
    }

    /**
     * Null fields print as the text "null", so an empty lock gives "Lock[null::null]".
     */
    override fun toString(): String {
        return "Lock[" + name + "::" + id + "]"
    }

    /**
     * These constants are the JSON keys that fromJson reads. STATUS and DATE_TIME are looked up
     * inside the LockStatus object, not at the top level.
     */
    companion object Factory {
        private const val LOCK_NAME = "LockName"
        private const val MAC_ADDRESS = "macAddress"
        private const val HOUSE_NAME = "HouseName"
        private const val SERIAL = "SerialNumber"
        private const val LOCK_STATUS = "LockStatus"
        private const val HOUSE_ID = "HouseID"
        private const val DATE_TIME = "dateTime"
        private const val STATUS = "status"
        private const val USERS = "users"
        private const val FIRMWARE = "currentFirmwareVersion"

        /**
         * The match is exact and case-sensitive. "locked" gives Locked, but "Locked" or "jammed"
         * gives Unknown carrying the raw text.
         */
        private fun getLockStatus(status: String): LockPosition {
            return when (status) {
                "locked" -> LockPosition.Locked
                "unlocked" -> LockPosition.Unlocked
                else -> LockPosition.Unknown(status)
            }
        }

        /**
         * Top-level string keys that are missing become null. A key whose value is not a JSON
         * primitive makes asString throw.
         */
        internal fun fromJson(lockJson: JsonObject): Lock {
            val ret = Lock()
            ret.name = lockJson.get(LOCK_NAME)?.asString
            ret.macAddress = lockJson.get(MAC_ADDRESS)?.asString
            ret.houseId = lockJson.get(HOUSE_ID)?.asString
            ret.houseName = lockJson.get(HOUSE_NAME)?.asString
            ret.serial = lockJson.get(SERIAL)?.asString
            // When present, LockStatus must be a JSON object for asJsonObject to succeed. A fresh
            // LockStatusDetails is created only when this key exists.
            lockJson.get(LOCK_STATUS)?.asJsonObject?.let {
                ret.statusDetails = LockStatusDetails()
                // Without a "status" key, the new details keep their own default status.
                if (it.get(STATUS) != null)
                    ret.statusDetails?.status = getLockStatus(it.get(STATUS).asString)

                // A missing or JSON-null "dateTime" leaves statusDateTime null. Otherwise the
                // string is parsed as a UTC time.
                ret.statusDetails?.statusDateTime = it.get(DATE_TIME)?.takeIf { e -> !e.isJsonNull }?.asString?.parseAsJodaTimeUTC()
            }

            // The users object is handed whole to User.usersFromJson, and users stays null when
            // the key is absent.
            if (lockJson.get(USERS) != null)
                ret.users =
                    User.usersFromJson(lockJson.get(USERS).asJsonObject)

            // The map is replaced, not merged, so it holds only this one entry.
            lockJson.get(FIRMWARE)?.let {
                ret.firmwareVersions = mapOf(FIRMWARE to it.asString)
            }

            return ret
        }

        /**
         * Copies values field by field. Properties not listed here keep their defaults, for
         * example type stays -1, calibrated stays false, keypad and bridge stay null, and the
         * deprecated firmwareVersion stays null.
         */
        fun fromLockData(lockData: LockData): Lock {
            val ret = Lock()
            ret.id = lockData.id
            ret.name = lockData.name
            ret.statusDetails = lockData.statusDetails
            ret.serial = lockData.serial
            ret.macAddress = lockData.macAddress
            ret.users = lockData.users
            ret.houseId = lockData.houseId
            ret.houseName = lockData.houseName
            ret.entryCodes = lockData.entryCodes
            ret.ruleHash = lockData.ruleHash
            ret.offlineKeys = lockData.offlineKeys
            ret.doorAjarTiming = lockData.doorAjarTiming
            ret.firmwareVersions = lockData.firmwareVersions
            ret.geofenceLimits = lockData.geofenceLimits
            ret.hostLockInfo = lockData.hostLockInfo
            ret.hostHardwareId = lockData.hostHardwareId
            ret.battery = lockData.battery
            ret.batteryInfo = lockData.batteryInfo
            ret.homeKitSetupPayload = lockData.homeKitSetupPayload
            ret.batteryWarningPopup = lockData.batteryWarningPopup
            ret.connectedKeypad = lockData.connectedKeypad
            ret.connectedBridge = lockData.connectedBridge
            ret.created = lockData.created
            ret.invitations = lockData.invitations
            ret.isGalileo = lockData.isGalileo
            ret.isHomeKitEnabled = lockData.isHomeKitEnabled
            ret.isZWaveEnabled = lockData.isZWaveEnabled
            ret.messagingProtocol = lockData.messagingProtocol
            ret.messagingUrl = lockData.messagingUrl
            ret.parametersToSet = lockData.parametersToSet
            ret.pubsubChannel = lockData.pubsubChannel
            ret.remoteOperateSecret = lockData.remoteOperateSecret
            ret.sku = lockData.sku
            ret.supportsEntryCodes = lockData.supportsEntryCodes
            ret.timezone = lockData.timezone
            ret.updated = lockData.updated
            ret.integrationMode = lockData.integrationMode
            ret.pubsubURL = lockData.pubsubURL
            ret.accessScheduleAllowed = lockData.accessScheduleAllowed
            ret.moduleEnrollmentStatus = lockData.moduleEnrollmentStatus
            ret.moduleSerialNumber = lockData.moduleSerialNumber
            ret.doorPositionSensorID = lockData.doorPositionSensorID
            return ret
        }
    }

}
