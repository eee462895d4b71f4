/*
 * Converts network response bodies and entities into app model objects through top-level extension
 * functions. asLock is the hub: it calls most of the other converters to fill each nested part of
 * a Lock, and those converters in turn call smaller ones. Missing network fields mostly become
 * defaults such as -1, empty strings, empty collections or false, and timestamp strings are parsed
 * as UTC with parseAsJodaTimeUTC. Some fields are required: asKeypad uses !!, toOfflineKey throws
 * IllegalArgumentException, and the enum valueOf calls throw on names they do not recognise, so
 * one bad nested value aborts the whole conversion.
 */
package com.quabevan.model

import com.quabevan.Log
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.ble.supporting.OfflineKeys
import com.quabevan.model.credentials.Credential
import com.quabevan.model.credentials.DeviceAccessCredential
import com.quabevan.model.data.bridge.BridgeLockConnection
import com.quabevan.model.data.bridge.BridgeStatus
import com.quabevan.model.data.credentials.CredentialData
import com.quabevan.model.data.keypad.Cypher
import com.quabevan.model.data.lock.BatteryInfo
import com.quabevan.model.data.lock.BatteryWarningPopup
import com.quabevan.model.data.lock.GeofenceLimits
import com.quabevan.model.data.lock.GeofenceLimitsEntry
import com.quabevan.model.data.lock.HostLockInfo
import com.quabevan.model.data.lock.Invitation
import com.quabevan.model.data.lock.KeypadInformation
import com.quabevan.model.data.lock.LockStatusDetails
import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.model.supporting.credentials.schedule.ScheduleType
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.model.bridge.BasicLockConnectionInformation
import com.quabevan.network.model.bridge.GetBridgeResponseBody
import com.quabevan.network.model.keypad.CypherData
import com.quabevan.network.model.keypad.GetKeypadResponseBody
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.lock.BasicUserInformation
import com.quabevan.network.model.lock.BatteryInfoData
import com.quabevan.network.model.lock.BatteryWarningPopupData
import com.quabevan.network.model.lock.GeofenceLimitsData
import com.quabevan.network.model.lock.GeofenceLimitsEntryData
import com.quabevan.network.model.lock.HostLockInfoData
import com.quabevan.network.model.lock.InvitationData
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.network.model.lock.LockStatus
import com.quabevan.network.model.lock.OfflineKeyData
import com.quabevan.util.parseAsJodaTimeUTC
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Keeps every credential state key as it is and converts each list element with toCredential, so
 * an empty list stays empty and no state is dropped.
 */
fun Map<Credential.State, List<CredentialData>>.asCredentialMapModel(): Map<Credential.State, List<Credential>> {
    return mapValues {
        it.value.map { it.toCredential() }
    }
}

fun CypherData.asCypher() = Cypher(low, high)

/**
 * The id, serial number and lock id must be present, because !! throws NullPointerException on
 * null. Absent text fields become empty strings and an absent raw battery level becomes -1.
 */
fun GetKeypadResponseBody.asKeypad() = Keypad(
    id = id!!,
    serialNumber = serialNumber!!,
    lockId = lockId!!,
    appBrand = appBrand ?: "",
    appId = appId ?: "",
    created = created?.parseAsJodaTimeUTC(),
    updated = updated?.parseAsJodaTimeUTC(),
    cypher = cypher?.asCypher(),
    firmwareVersion = firmwareVersion ?: "",
    interpretedBatteryLevel = interpretedBatteryLevel,
    rawBatteryLevel = rawBatteryLevel ?: -1
)

/**
 * Fills a new Lock inside apply. The this@asLock qualifier is needed because Lock has properties
 * with the same names, and a bare name inside apply would read the Lock's own value rather than
 * the entity's.
 */
@Deprecated("Lock class is deprecated")
@Suppress("DEPRECATION")
internal fun LockEntity.asLock(): Lock = Lock().apply {
    battery = this@asLock.battery ?: -1.0
    batteryWarningPopup = this@asLock.batteryWarningPopup?.toBatteryWarningPopup()
    batteryInfo = this@asLock.batteryInfoData?.toBatteryInfo()
    // Comparing with true turns a null flag into false, and the other boolean fields below follow
    // the same pattern.
    calibrated = this@asLock.calibrated == true
    connectedBridge = this@asLock.connectedBridge?.toBridge()
    connectedKeypad = this@asLock.connectedKeypad?.toKeypadInformation()
    created = this@asLock.created?.parseAsJodaTimeUTC()
    doorAjarTiming = this@asLock.doorAjarTiming
    // The same firmware map is kept twice: here it is serialised into JSON object text, and on the
    // next line it is stored as the map itself, or as an empty map when absent.
    firmwareVersion = this@asLock.firmware?.let { JSONObject(it).toString() }
    firmwareVersions = this@asLock.firmware ?: emptyMap()
    geofenceLimits = this@asLock.geofenceLimits?.toGeofenceLimits()
    hostLockInfo = this@asLock.hostLockInfo?.toHostLockInfo()
    hostHardwareId = this@asLock.hostHardwareId
    homeKitSetupPayload = this@asLock.homeKitSetupPayload
    houseId = this@asLock.houseId
    houseName = this@asLock.houseName
    // Absent invitations become an empty list, while absent users on the last line stay null.
    invitations = this@asLock.invitations?.toInvitationList() ?: emptyList()
    isGalileo = this@asLock.isGalileo == true
    isHomeKitEnabled = this@asLock.isHomeKitEnabled == true
    isZWaveEnabled = this@asLock.isZWaveEnabled == true
    id = this@asLock.lockId
    name = this@asLock.lockName
    statusDetails = this@asLock.lockStatus?.toLockStatusDetails()
    macAddress = this@asLock.macAddress
    messagingProtocol = this@asLock.messagingProtocol
    messagingUrl = this@asLock.messagingUrl
    offlineKeys = this@asLock.offlineKeys?.toOfflineKeys()
    parametersToSet = this@asLock.parametersToSet ?: emptyMap()
    // The entity's pins become the lock's entry codes, grouped by credential state.
    entryCodes = this@asLock.pins?.asCredentialMapModel() ?: emptyMap()
    pubsubChannel = this@asLock.pubsubChannel
    remoteOperateSecret = this@asLock.remoteOperateSecret
    // Each rule is rebuilt with Rule.fromOtherSchedule and given its map key as id. The result is
    // a mutable map whether the rule hash is present or not, because an absent hash yields a new
    // HashMap.
    ruleHash = this@asLock.ruleHash?.mapValues { Rule.fromOtherSchedule(it.value).apply { id = it.key } }
        ?.toMutableMap() ?: HashMap()
    serial = this@asLock.serialNumber
    sku = this@asLock.sku
    supportsEntryCodes = this@asLock.supportsEntryCodes == true
    timezone = this@asLock.timezone
    type = this@asLock.lockType ?: -1
    updated = this@asLock.updated?.parseAsJodaTimeUTC()
    users = this@asLock.users?.toUserList()
}

/**
 * The receiver is written with its full package name because the imported model BridgeStatus has
 * the same simple name.
 */
fun com.quabevan.network.model.bridge.BridgeStatus.asModel(): BridgeStatus {
    return BridgeStatus(
        currentState,
        updatedAt?.parseAsJodaTimeUTC(),
        lastOnlineAt?.parseAsJodaTimeUTC(),
        lastOfflineAt?.parseAsJodaTimeUTC()
    )
}

fun BatteryInfoData.toBatteryInfo(): BatteryInfo {
    return BatteryInfo(level, warningState, infoUpdated?.parseAsJodaTimeUTC(),
        lastChanged?.parseAsJodaTimeUTC(), latestVoltage)
}

fun BatteryWarningPopupData.toBatteryWarningPopup(): BatteryWarningPopup {
    // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale. "LOW"
    // and "Low" give LOW, while null or any other text gives NONE.
    val state = if (this.state?.lowercase(Locale.ROOT) == "low") {
        BatteryWarningPopup.State.LOW
    } else {
        BatteryWarningPopup.State.NONE
    }
    return BatteryWarningPopup(state, title, message)

}

/**
 * Used by asLock for the connected bridge. Nested lock connections and the status are converted,
 * and a null list or status stays null.
 */
fun GetBridgeResponseBody.toBridge() = Bridge(
    id = this.id,
    mfgBridgeId = manufacturerId,
    deviceModel = deviceModel,
    isOperative = operative,
    firmwareVersion = firmwareVersion,
    supportsHyperBridge = supportsHyperBridge,
    locks = locks?.map { it.toBridgeLockConnection() },
    status = status?.asModel(),
    appId = appId,
    wifiMacAddress = wifiMacAddress,
    bridgeAuthenticationToken = bridgeAuthenticationToken,
    createdAt = createdAt?.parseAsJodaTimeUTC(),
    updatedAt = updatedAt?.parseAsJodaTimeUTC()

)

fun BasicLockConnectionInformation.toBridgeLockConnection() =
    BridgeLockConnection(id, lockId, lockMacAddress)

/**
 * Missing numbers and text get defaults: slot -1 and empty ids and names. unverified defaults to
 * true, while hasRFID2FACode defaults to false.
 */
fun CredentialData.toCredential() = DeviceAccessCredential(
    slot = slot ?: -1 ,
    pin = pin,
    id = id ?: "",
    type = type,
    lockId = lockId ?: "",
    userId = userId ?: "",
    firstName = firstName?: "",
    lastName = lastName ?: "",
    state = state,
    accessSchedule = when {
        // Both a missing access type and the Always value map to the shared AccessSchedule.ALWAYS.
        // Any other type builds a schedule from the times and recurrence, with null as the last
        // argument.
        accessType == null -> AccessSchedule.ALWAYS
        accessType == ScheduleType.Always.value -> AccessSchedule.ALWAYS
        else -> AccessSchedule(accessType, accessTimes, accessRecurrence, null)
    },
    createdAt = createdAt,
    updatedAt = updatedAt,
    loadedDate = loadedDate,
    unverified = unverified ?: true,
    hasRFID2FACode = hasRFID2FACode ?: false
)

/**
 * Only the iOS limits are carried into the model.
 */
fun GeofenceLimitsData.toGeofenceLimits() = GeofenceLimits(iosLimits?.toGeofenceLimitsEntry())

/**
 * gpsAccuracyMultiplier defaults to 1f so that a missing value keeps accuracy unscaled, and the
 * other limits default to -1.
 */
fun GeofenceLimitsEntryData.toGeofenceLimitsEntry() = GeofenceLimitsEntry(
    debounceInterval = debounceInterval ?: -1,
    gpsAccuracyMultiplier = gpsAccuracyMultiplier ?: 1f,
    maximumGeofence = maximumGeofence ?: -1,
    minimumGeofence = minimumGeofence ?: -1,
    minimumGpsAccuracyRequired = minimumGpsAccuracyRequired ?: -1
)


fun HostLockInfoData.toHostLockInfo() = HostLockInfo(productId, productTypeId, manufacturer, serialNumber)

fun InvitationData.toInvitation() = Invitation(
    invitationId = invitationId,
    identifier = identifier,
    deviceId = deviceId,
    deviceType = deviceType,
    rule = rule,
    type = type,
    dateCreated = dateCreated,
    callingUserId = callingUserId,
    name = name,
    createdAt = createdAt?.parseAsJodaTimeUTC(),
    updatedAt = updatedAt?.parseAsJodaTimeUTC()
)

/**
 * Converts each invitation in the original order.
 */
fun List<InvitationData>.toInvitationList() = this.map(InvitationData::toInvitation)

fun KeypadEntity.toKeypadInformation() = KeypadInformation(keypadId, serialNumber, lockId, firmwareVersion,
    interpretedBatteryLevel, rawBatteryLevel)

fun LockStatus.toLockStatusDetails() = LockStatusDetails().apply {
    // valueOf is case-sensitive and throws IllegalArgumentException unless the text exactly
    // matches a LockPosition constant, and that exception passes up through asLock.
    status = LockPosition.valueOf(this@toLockStatusDetails.status)
    dateTime = this@toLockStatusDetails.dateTime
    // The raw date text is kept alongside its parsed form.
    statusDateTime = this@toLockStatusDetails.dateTime?.parseAsJodaTimeUTC()
    isLockStatusChanged = this@toLockStatusDetails.isLockStatusChanged == true
    isValid = this@toLockStatusDetails.valid == true
    doorState = this@toLockStatusDetails.doorState
}

/**
 * A user id and a slot are required, and a missing slot is reported together with the user id. The
 * key is passed through unchanged.
 */
fun OfflineKeyData.toOfflineKey() = OfflineKey(
    userId ?: throw IllegalArgumentException("The offline key data has no user id"),
    slot ?: throw IllegalArgumentException("The offline key data has no slot (User=${this.userId})"),
    key,
    created?.parseAsJodaTimeUTC(),
    loaded?.parseAsJodaTimeUTC()
)

/**
 * Reads exactly four fixed keys, and any other key in the map is ignored. A missing key gives an
 * empty list, but one entry without a user id or slot throws and aborts the whole conversion.
 */
fun Map<String, List<OfflineKeyData>>.toOfflineKeys() = OfflineKeys(
    this["created"]?.map { it.toOfflineKey() } ?: emptyList(),
    this["loaded"]?.map { it.toOfflineKey() } ?: emptyList(),
    this["deleted"]?.map { it.toOfflineKey() } ?: emptyList(),
    this["createdhk"]?.map { it.toOfflineKey() } ?: emptyList()
)

/**
 * The user id comes from the caller, since toUserList passes the map key.
 */
fun BasicUserInformation.toUser(userId: String): User = User().let {
    it.id = userId
    it.firstName = firstName
    it.lastName = lastName
    // A malformed picture address leaves the picture null.
    it.userPicture = imageInfo?.get("original")?.url?.let { runCatching { URL(it) }.getOrNull() }
    // An unrecognised user type name makes valueOf throw.
    it.userType = userType?.let { User.UserType.valueOf(userType) }

    // Each identifier is expected as prefix:value. For example "phone:5551234" sets phone to
    // 5551234, while "email:a:b" splits into three tokens and is skipped with a warning. A
    // two-token identifier with any other prefix is ignored silently, and a later phone or email
    // overwrites an earlier one.
    identifiers?.forEach { identifier ->
        val tokens = identifier.split(":")

        if (tokens.size != 2) {
            Log.w("ModelConversions", "The identifier, denoted be string '$identifier', has too many " +
                    "or too few tokens.  Skipping.")
            return@forEach
        }

        if (tokens[0] == "phone") {
            it.phone = tokens[1]
        } else if (tokens[0] == "email") {
            it.email = tokens[1]
        }
    }

    // Missing rules become an empty list, so ruleIDs is never null after this line.
    it.ruleIDs = rules ?: emptyList()

    it
}

/**
 * Each map key becomes its user's id, and the list follows the map's iteration order.
 */
fun Map<String, BasicUserInformation>.toUserList(): List<User> {
    return map { it.value.toUser(it.key) }
}
