/*
 * Models a lock record whose raw fields carry the JSON key names given by SerializedName and
 * exposes them through DeviceInfo and its time-zone view. Most interface properties are paired
 * with a nullable raw field and default to a value computed from it, so a caller can supply only
 * the raw values. Construction evaluates those defaults in parameter order and then runs the init
 * block against the resulting id.
 */
package com.quabevan.network.model.lock

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.MacAddress
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.device.model.toMacAddress
import com.quabevan.base.util.requireDeviceType
import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.RuleScheduleData
import com.quabevan.model.data.credentials.CredentialData
import com.quabevan.network.model.bridge.GetBridgeResponseBody
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.network.model.keypad.KeypadEntity
import com.google.gson.annotations.SerializedName

import java.time.ZoneId

/**
 * Kotlin default expressions may refer only to parameters declared before them, which is why each
 * raw field sits ahead of the property derived from it. When lockId is null and neither id nor
 * udid is given, error throws IllegalStateException; the same happens for serialNumber when sn is
 * not given. For example, lockId "L1" yields id DeviceId.lock("L1") and udid "L1". Timezone
 * "Europe/Paris" becomes ZoneId.of("Europe/Paris"), while a malformed zone string makes ZoneId.of
 * throw DateTimeException. parentId has no raw counterpart and stays null unless passed.
 */
internal data class LockEntity(
    @SerializedName("LockID") val lockId: String? = null,
    override val id: DeviceId = DeviceId.lock(lockId ?: error("lock id is null")),

    @SerializedName("SerialNumber") val serialNumber: String? = null,
    override val sn: String = serialNumber ?: error("serial number is null"),

    override val udid: String = lockId ?: error("lock id is null"),

    @SerializedName("macAddress") val macAddress: String? = null,
    override val mac: MacAddress? = macAddress?.toMacAddress(),

    @SerializedName("LockName") val lockName: String? = null,
    override val name: String? = lockName,

    override val parentId: DeviceId? = null,

    @SerializedName("timeZone") val timezone: String? = null,
    override val timeZoneId: ZoneId? = timezone?.let(ZoneId::of),
    @SerializedName("Type") val lockType: Int? = null,
    @SerializedName("Created") val created: String? = null,
    @SerializedName("Updated") val updated: String? = null,
    @SerializedName("HouseID") val houseId: String? = null,
    @SerializedName("HouseName") val houseName: String? = null,
    @SerializedName("Calibrated") val calibrated: Boolean? = null,
    @SerializedName("battery") val battery: Double? = null,
    @SerializedName("batteryInfo") val batteryInfoData: BatteryInfoData? = null,
    @SerializedName("batteryWarningPopup") val batteryWarningPopup: BatteryWarningPopupData? = null,
    @SerializedName("hostLockInfo") val hostLockInfo: HostLockInfoData? = null,
    @SerializedName("hostHardwareID") val hostHardwareId: String? = null,
    @SerializedName("supportsEntryCodes") val supportsEntryCodes: Boolean? = null,
    @SerializedName("remoteOperateSecret") val remoteOperateSecret: String? = null,
    @SerializedName("HomeKitSetupPayload") val homeKitSetupPayload: String? = null,
    @SerializedName("skuNumber") val sku: String? = null,
    @SerializedName("LockStatus") val lockStatus: LockStatus? = null,
    @SerializedName("currentFirmwareVersion") val firmware: Map<String, String>? = null,
    @SerializedName("homeKitEnabled") val isHomeKitEnabled: Boolean? = null,
    @SerializedName("zWaveEnabled") val isZWaveEnabled: Boolean? = null,
    @SerializedName("isGalileo") val isGalileo: Boolean? = null,
    @SerializedName("Bridge") val connectedBridge: GetBridgeResponseBody? = null,
    @SerializedName("OfflineKeys") val offlineKeys: Map<String, List<OfflineKeyData>>? = null,
    @SerializedName("parametersToSet") val parametersToSet: Map<String, Long>? = null,
    @SerializedName("users") val users: Map<String, BasicUserInformation>? = null,
    @SerializedName("invitations") val invitations: List<InvitationData>? = null,
    @SerializedName("pubsubChannel") val pubsubChannel: String? = null,
    @SerializedName("ruleHash") val ruleHash: Map<String, RuleScheduleData.OtherSchedules>? = null,
    @SerializedName("geofenceLimits") val geofenceLimits: GeofenceLimitsData? = null,
    @SerializedName("pins") val pins: Map<Credential.State, List<CredentialData>>? = null,
    @SerializedName("doorStateOpenTimeout") val doorAjarTiming: Int? = null,
    @SerializedName("keypad") val connectedKeypad: KeypadEntity? = null,
    @SerializedName("dps") val connectedDps: DoorPositionSensorEntity? = null,
    @SerializedName("messagingProtocol") val messagingProtocol: String? = null,
    @SerializedName("messagingURL") val messagingUrl: String? = null
): DeviceInfo, DeviceInfo.HasTimeZoneId {
    // Runs after every default has been resolved, so it receives the final id, whether derived
    // from lockId or passed in directly, together with PeripheralType.Lock.
    init {
        requireDeviceType(id, PeripheralType.Lock)
    }
}
