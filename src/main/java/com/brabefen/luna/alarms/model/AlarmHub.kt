package com.brabefen.luna.alarms.model

import android.os.Parcelable
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms_cameras_common.data.FeatureEnablement
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.alarm.AlarmEntity
import com.brabefen.luna.network.dataStream.DataStreamChannel
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTimeZone

/**
 * An alarm system's hub, the device a house's alarm runs on: its settings, its areas and its live
 * status. The hub is its own alarm, so its alarmId is its ID, and its name is its location. The
 * getters of ID and serial carry other JVM names, since the device interface's getters are
 * implemented by [AlarmDevice].
 */
@Parcelize
data class AlarmHub(
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    val houseId: String,
    val areas: List<String>,
    val pubSubChannel: String,
    val timeZone: String,
    val rfJamDetection: Boolean,
    val rfSupervisoryEnabled: Boolean,
    val rfSupervisoryTime: Int,
    val rfKeypadQuickset: Boolean,
    val forceArm: Boolean,
    val keyFobDisarmMode: String,
    val keypadDisarmMode: String,
    val chimeVolume: AlarmDeviceVolume,
    val troubleVolume: AlarmDeviceVolume,
    val sirenVolume: AlarmDeviceVolume,
    val cellEnabled: Boolean,
    val whiteLedEnabled: Boolean,
    val daylightSavings: Boolean,
    val tamperEnabled: Boolean,
    val wifiEnabled: Boolean,
    val wifiPassword: Boolean,
    val wifiSsid: String,
    val wifiSecurityProtocol: String,
    val status: Status,
    val updatedAt: String,
    val featureEnablements: List<FeatureEnablement>,
) : AlarmDevice(
    ID,
    serial,
    location,
    AAEDeviceType.ALARM_HUB,
    location,
    ID,
    areas,
    AlarmDeviceStatus.default.copy(firmwareVersion = status.hubFirmwareVersion, online = status.connected),
), DataStreamChannel {

    /** The hub publishes its live events on its PubNub channel. */
    override fun getChannel(): String = pubSubChannel

    override fun getProtocol(): DataStreamChannel.Protocol = DataStreamChannel.Protocol.PUBNUB

    override fun getProtocolURL(): String? = null

    /** The hub's time zone; the device's own zone when the hub gives none. */
    val timezoneData: DateTimeZone
        get() = if (timeZone.isBlank()) DateTimeZone.getDefault() else DateTimeZone.forID(timeZone)

    /** Whether the hub's devices are split among more than one security area. */
    val isMultipleAreasEnabled: Boolean
        get() = areas.size > 1

    /** The same hub keeping only the areas whose ids are given, in the hub's order. */
    fun withAreas(areaIds: List<String>): AlarmHub = copy(areas = areas.filter { it in areaIds })

    /** The arm state the hub reports for the area; uninitialised when it reports none. */
    fun getArmStateOfArea(areaId: String): ArmState =
        status.areaArmState.find { it.areaId == areaId }?.state ?: ArmState.UNINITIALISED

    enum class DisarmMode {
        DISARM_ANYTIME,
    }

    enum class Fault {
        OK,
        LOW,
    }

    @Parcelize
    data class AreaAlarmState(
        val areaId: String,
        val inAlarm: Boolean,
        val reason: String?,
    ) : Parcelable

    @Parcelize
    data class AreaArmState(
        val areaId: String,
        val state: ArmState,
        val startTime: Long?,
        val exitTime: Long?,
        val targetArmState: ArmStateRequest?,
    ) : Parcelable

    @Parcelize
    data class Status(
        val batteryCharge: Int,
        val batteryStatus: Fault,
        val areaAlarmState: List<AreaAlarmState>,
        val areaArmState: List<AreaArmState>,
        val hubFirmwareVersion: String,
        val ethernetStatus: String,
        val wifiStatus: String,
        val wifiSignalLevel: Int,
        val cellularConnectionStatus: String,
        val cellularSignalLevel: Int,
        val testModeEnabled: Boolean,
        val rfJamming: Boolean,
        val connected: Boolean,
        val lastBatteryStatusChangeDate: String,
        val lastArmedStateChangeDate: String,
        val lastAlarmStateChangeDate: String,
        val firmwareUpdateInProgress: Boolean,
        val updatedAt: String,
    ) : Parcelable

    companion object {
        /** The hub as it was stored. */
        operator fun invoke(entity: AlarmEntity): AlarmHub = entity.hubDto().toAlarmHub()

        /** A hub with empty ids and settings, disconnected, with no areas: the screens' state before a hub is loaded. */
        fun default(): AlarmHub = AlarmHub(
            ID = "",
            serial = "",
            location = "",
            houseId = "",
            areas = emptyList(),
            pubSubChannel = "",
            timeZone = "",
            rfJamDetection = false,
            rfSupervisoryEnabled = false,
            rfSupervisoryTime = 0,
            rfKeypadQuickset = false,
            forceArm = false,
            keyFobDisarmMode = DisarmMode.DISARM_ANYTIME.name,
            keypadDisarmMode = DisarmMode.DISARM_ANYTIME.name,
            chimeVolume = AlarmDeviceVolume.OFF,
            troubleVolume = AlarmDeviceVolume.OFF,
            sirenVolume = AlarmDeviceVolume.OFF,
            cellEnabled = false,
            whiteLedEnabled = false,
            daylightSavings = false,
            tamperEnabled = false,
            wifiEnabled = false,
            wifiPassword = false,
            wifiSsid = "",
            wifiSecurityProtocol = "",
            status = Status(
                batteryCharge = 0,
                batteryStatus = Fault.OK,
                areaAlarmState = emptyList(),
                areaArmState = emptyList(),
                hubFirmwareVersion = "",
                ethernetStatus = "",
                wifiStatus = "",
                wifiSignalLevel = 0,
                cellularConnectionStatus = "",
                cellularSignalLevel = 0,
                testModeEnabled = false,
                rfJamming = false,
                connected = false,
                lastBatteryStatusChangeDate = "",
                lastArmedStateChangeDate = "",
                lastAlarmStateChangeDate = "",
                firmwareUpdateInProgress = false,
                updatedAt = "",
            ),
            updatedAt = "",
            featureEnablements = emptyList(),
        )
    }
}
