/*
 * Holds one lock's state as a single mutable record with a default for every property, so an
 * instance can be built with no arguments and filled in field by field. Collections are grouped by
 * credential state or keyed by String, and the class computes or checks nothing itself.
 */
package com.quabevan.model.data.lock

import com.quabevan.ble.supporting.OfflineKeys
import com.quabevan.model.Bridge
import com.quabevan.model.User
import com.quabevan.model.credentials.Credential
import com.quabevan.model.supporting.credentials.schedule.Rule
import org.joda.time.DateTime
import java.util.HashMap

/**
 * As a data class, equals, hashCode and toString cover every constructor property, including the
 * mutable ones, so changing a field of an instance held in a hash set changes its hash. copy() is
 * shallow: each construction builds a new ruleHash HashMap from the default, but a copy shares its
 * source's map.
 */
data class LockData(
    var id: String? = null,
    var name: String? = null,
    var statusDetails: LockStatusDetails? = null,
    var serial: String? = null,
    var macAddress: String? = null,
    var users: List<User>? = null,
    var houseId: String? = null,
    var houseName: String? = null,
    var entryCodes: Map<Credential.State, List<Credential>> = emptyMap(),
    var ruleHash: MutableMap<String, Rule> = HashMap(),
    var offlineKeys: OfflineKeys? = null,
    var doorAjarTiming: Int? = null,
    var firmwareVersions: Map<String, String> = emptyMap(),
    var geofenceLimits: GeofenceLimits? = null,
    var hostLockInfo: HostLockInfo? = null,
    var hostHardwareId: String? = null,
    var homeKitSetupPayload: String? = null,
    var battery: Double = -1.0,
    var batteryInfo: BatteryInfo? = null,
    var batteryWarningPopup: BatteryWarningPopup? = null,
    var calibrated: Boolean = false,
    var connectedBridge: Bridge? = null,
    var connectedKeypad: KeypadInformation? = null,
    var created: DateTime? = null,
    var invitations: List<Invitation> = emptyList(),
    var isGalileo: Boolean = false,
    var isHomeKitEnabled: Boolean = false,
    var isZWaveEnabled: Boolean = false,
    var messagingProtocol: String? = null,
    var messagingUrl: String? = null,
    var parametersToSet: Map<String, Long?> = emptyMap(),
    var pubsubChannel: String? = null,
    var remoteOperateSecret: String? = null,
    var sku: String? = null,
    var supportsEntryCodes: Boolean = false,
    var timezone: String? = null,
    var type: Int = -1,
    var updated: DateTime? = null,
    var integrationMode: Boolean = false,
    var pubsubURL: String? = null,
    var accessScheduleAllowed: Boolean = true,
    var moduleEnrollmentStatus: String? = null,
    var moduleSerialNumber: String? = null,
    var doorPositionSensorID: String? = null
)
