/*
 * Describes the JSON form of an alarm hub as Gson reads it. Each property is bound to its JSON key
 * by @SerializedName, so the Kotlin names can differ from the wire names. The top-level hub holds
 * its settings and an optional nested status. That status in turn holds per-area lists of alarm
 * and arm states. The classes carry no logic: they only give Gson the types to build as it walks
 * the object tree.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms_cameras_common.data.FeatureEnablement
import com.google.gson.annotations.SerializedName

/**
 * Only serial, alarmId and houseId are declared non-null, and every other property is nullable, so
 * callers must handle keys that are absent. Several keys are renamed: for example, "serialNumber"
 * becomes serial and "status" becomes alarmStatus. Each element of featureEnablements is parsed
 * into FeatureEnablement from the shared common package.
 */
data class AlarmHubDto (
    @SerializedName("serialNumber")
    val serial: String,
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("location")
    val location: String?,
    @SerializedName("areaIDs")
    val areas: List<String>?,
    @SerializedName("chimeVolume")
    val chimeVolume: String?,
    @SerializedName("houseID")
    val houseId: String,
    @SerializedName("keyfobDisarmMode")
    val keyfobDisarmMode: String?,
    @SerializedName("keypadDisarmMode")
    val keypadDisarmMode: String?,
    @SerializedName("pubsubChannel")
    val pubsubChannel: String?,
    @SerializedName("rfJamDetection")
    val rfJamDetection: Boolean?,
    @SerializedName("tamperEnabled")
    val tamperEnabled: Boolean?,
    @SerializedName("rfKeypadQuickset")
    val rfKeypadQuickset: Boolean?,
    @SerializedName("forceArm")
    val forceArm: Boolean?,
    @SerializedName("cellEnabled")
    val cellEnabled: Boolean?,
    @SerializedName("daylightSavings")
    val daylightSavings: Boolean?,
    @SerializedName("rfSupervisoryEnabled")
    val rfSupervisoryEnabled: Boolean?,
    @SerializedName("rfSupervisoryTime")
    val rfSupervisoryTime: Int?,
    @SerializedName("sirenVolume")
    val sirenVolume: String?,
    @SerializedName("status")
    val alarmStatus: AlarmStatus?,
    @SerializedName("timeZone")
    val timeZone: String?,
    @SerializedName("troubleVolume")
    val troubleVolume: String?,
    @SerializedName("wifiSecurityProtocol")
    val wifiSecurityProtocol: String?,
    @SerializedName("wifiSsid")
    val wifiSsid: String?,
    @SerializedName("wifiPassword")
    val wifiPassword: Boolean?,
    @SerializedName("whiteLEDEnabled")
    val whiteLedEnabled: Boolean?,
    @SerializedName("connected")
    val connected: Boolean?,
    @SerializedName("wifiEnabled")
    val wifiEnabled: Boolean?,
    @SerializedName("updatedAt")
    val updatedAt: String?,
    @SerializedName("featureEnablements")
    val featureEnablements: List<FeatureEnablement>?,
) {

    // Live state of the hub, read from the "status" key. Here only updatedAt is non-null. Dates
    // such as lastArmedStateChangeDate stay as raw strings, so any parsing of them is left to
    // whoever reads this object. Alarm state and arm state come in two separate lists, and each
    // entry carries its own areaId, so combining both states for one area goes through that id.
    data class AlarmStatus(
        @SerializedName("name")
        val name: String?,
        @SerializedName("id")
        val id: String?,
        @SerializedName("areaAlarmState")
        val areaAlarmState: List<AreaAlarmState>?,
        @SerializedName("areaArmState")
        val areaArmState: List<AreaArmState>?,
        @SerializedName("cellularConnectionStatus")
        val cellularConnectionStatus: String?,
        @SerializedName("cellularSignalLevel")
        val cellularSignalLevel: Int?,
        @SerializedName("ethernetStatus")
        val ethernetStatus: String?,
        @SerializedName("hubFirmwareVersion")
        val hubFirmwareVersion: String?,
        @SerializedName("wifiSignalLevel")
        val wifiSignalLevel: Int?,
        @SerializedName("wifiStatus")
        val wifiStatus: String?,
        @SerializedName("connected")
        val connected: Boolean?,
        @SerializedName("rfJamming")
        val rfJamming: Boolean?,
        @SerializedName("testModeEnabled")
        val testModeEnabled: Boolean?,
        @SerializedName("batteryCharge")
        val batteryCharge: Int?,
        @SerializedName("batteryStatus")
        val batteryStatus: String?,
        @SerializedName("lastBatteryStatusChangeDate")
        val lastBatteryStatusChangeDate: String?,
        @SerializedName("lastArmedStateChangeDate")
        val lastArmedStateChangeDate: String?,
        @SerializedName("lastAlarmStateChangeDate")
        val lastAlarmStateChangeDate: String?,
        @SerializedName("firmwareUpdateInProgress")
        val firmwareUpdateInProgress: Boolean?,
        @SerializedName("updatedAt")
        val updatedAt: String,
    )

    // One entry of areaAlarmState. areaId and inAlarm are required, and reason is the only field
    // that may be missing.
    data class AreaAlarmState(
        @SerializedName("areaID")
        val areaId: String,
        @SerializedName("inAlarm")
        val inAlarm: Boolean,
        @SerializedName("reason")
        val reason: String?,

    )

    // Arm state of one area. state is a plain string, and startTime and exitTime are nullable Long
    // values whose unit the code does not fix. targetArmState reuses ArmStateRequest from the
    // model package, so Gson builds it with that class's own field mapping.
    data class AreaArmState(
        @SerializedName("areaID")
        val areaId: String,
        @SerializedName("state")
        val state: String,
        @SerializedName("startTime")
        val startTime: Long?,
        @SerializedName("exitTime")
        val exitTime: Long?,
        @SerializedName("targetArmState")
        val targetArmState: ArmStateRequest?
    )
}
