/*
 * Describes an alarm hub as Gson reads it from JSON, with each @SerializedName key mapped onto a
 * Kotlin property. Nested AlarmStatus, AreaAlarmState and AreaArmState classes hold the hub's
 * status and its per-area state. The hub meets the shared DeviceInfo contract by filling the
 * overridden members from its parsed fields. The status reaches per-area state through lists whose
 * entries are keyed by an area ID string.
 */
package com.quabevan.network.model.alarm

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.MacAddress
import com.google.gson.annotations.SerializedName

/**
 * Each overridden DeviceInfo member follows the field it copies, because a Kotlin default can
 * refer only to parameters declared earlier. When they are not passed, udid equals alarmId and sn
 * equals serialNumber. mac, name and parentId have no JSON key here and default to null. alarmId,
 * serialNumber and houseId are declared non-null, and every other setting is nullable.
 * wifiPassword is a Boolean, so it carries a flag rather than the password text.
 */
data class AlarmHubEntity(
    @SerializedName("alarmID") val alarmId: String,
    override val id: DeviceId = DeviceId.alarmHub(alarmId),

    @SerializedName("serialNumber") val serialNumber: String,
    override val sn: String = serialNumber,
    override val udid: String = alarmId,
    override val mac: MacAddress? = null,
    override val name: String? = null,
    override val parentId: DeviceId? = null,

    @SerializedName("location") val location: String?,
    @SerializedName("areaIDs") val areas: List<String>?,
    @SerializedName("chimeVolume") val chimeVolume: String?,
    @SerializedName("houseID") val houseId: String,
    @SerializedName("keyfobDisarmMode") val keyfobDisarmMode: String?,
    @SerializedName("keypadDisarmMode") val keypadDisarmMode: String?,
    @SerializedName("pubsubChannel") val pubsubChannel: String?,
    @SerializedName("rfJamDetection") val rfJamDetection: Boolean?,
    @SerializedName("tamperEnabled") val tamperEnabled: Boolean?,
    @SerializedName("rfKeypadQuickset") val rfKeypadQuickset: Boolean?,
    @SerializedName("forceArm") val forceArm: Boolean?,
    @SerializedName("cellEnabled") val cellEnabled: Boolean?,
    @SerializedName("daylightSavings") val daylightSavings: Boolean?,
    @SerializedName("rfSupervisoryEnabled") val rfSupervisoryEnabled: Boolean?,
    @SerializedName("rfSupervisoryTime") val rfSupervisoryTime: Int?,
    @SerializedName("sirenVolume") val sirenVolume: String?,
    @SerializedName("status") val alarmStatus: AlarmStatus?,
    @SerializedName("timeZone") val timeZone: String?,
    @SerializedName("troubleVolume") val troubleVolume: String?,
    @SerializedName("wifiSecurityProtocol") val wifiSecurityProtocol: String?,
    @SerializedName("wifiSsid") val wifiSsid: String?,
    @SerializedName("wifiPassword") val wifiPassword: Boolean?,
    @SerializedName("whiteLEDEnabled") val whiteLedEnabled: Boolean?,
    @SerializedName("connected") val connected: Boolean?,
    @SerializedName("wifiEnabled") val wifiEnabled: Boolean?,
    @SerializedName("updatedAt") val updatedAt: String?
) : DeviceInfo {

    // Status object read from the hub's "status" key; every field except updatedAt is nullable.
    // Signal levels and batteryCharge stay raw Ints and the change dates stay Strings, with no
    // parsing or range check here.
    data class AlarmStatus(
        @SerializedName("name") val name: String?,
        @SerializedName("id") val id: String?,
        @SerializedName("areaAlarmState") val areaAlarmState: List<AreaAlarmState>?,
        @SerializedName("areaArmState") val areaArmState: List<AreaArmState>?,
        @SerializedName("cellularConnectionStatus") val cellularConnectionStatus: String?,
        @SerializedName("cellularSignalLevel") val cellularSignalLevel: Int?,
        @SerializedName("ethernetStatus") val ethernetStatus: String?,
        @SerializedName("hubFirmwareVersion") val hubFirmwareVersion: String?,
        @SerializedName("wifiSignalLevel") val wifiSignalLevel: Int?,
        @SerializedName("wifiStatus") val wifiStatus: String?,
        @SerializedName("connected") val connected: Boolean?,
        @SerializedName("rfJamming") val rfJamming: Boolean?,
        @SerializedName("testModeEnabled") val testModeEnabled: Boolean?,
        @SerializedName("batteryCharge") val batteryCharge: Int?,
        @SerializedName("batteryStatus") val batteryStatus: String?,
        @SerializedName("lastBatteryStatusChangeDate") val lastBatteryStatusChangeDate: String?,
        @SerializedName("lastArmedStateChangeDate") val lastArmedStateChangeDate: String?,
        @SerializedName("lastAlarmStateChangeDate") val lastAlarmStateChangeDate: String?,
        @SerializedName("firmwareUpdateInProgress") val firmwareUpdateInProgress: Boolean?,
        @SerializedName("updatedAt") val updatedAt: String
    )

    // One entry of AlarmStatus.areaAlarmState, telling whether the area with this areaId is in
    // alarm, plus an optional reason.
    data class AreaAlarmState(
        @SerializedName("areaID") val areaId: String,
        @SerializedName("inAlarm") val inAlarm: Boolean,
        @SerializedName("reason") val reason: String?
    )

    // One entry of AlarmStatus.areaArmState; state is a raw string, while startTime and exitTime
    // are unconverted Longs that are null when absent.
    data class AreaArmState(
        @SerializedName("areaID") val areaId: String,
        @SerializedName("state") val state: String,
        @SerializedName("startTime") val startTime: Long?,
        @SerializedName("exitTime") val exitTime: Long?,
        @SerializedName("targetArmState") val targetArmState: ArmStateRequest?
    )
}
