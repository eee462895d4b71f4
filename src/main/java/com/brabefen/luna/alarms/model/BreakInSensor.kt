package com.brabefen.luna.alarms.model

import com.brabefen.luna.alarms.devices.SensorConfigType
import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * A break-in (shock) sensor, which may also act as a magnetic contact. The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class BreakInSensor(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val deviceAreaId: List<String>,
    val chime: Int,
    val updatedAt: String,
    val exitZone: Boolean,
    val finalExitEnabled: Boolean,
    val followerEnabled: Boolean,
    val fullArmMode: ArmMode,
    val partArmMode: ArmMode,
    val reedEnabled: Boolean,
    val rfSupervisionEnabled: Boolean,
    val sensitivity: Int,
    val silentAlarmEnabled: Boolean,
    val status: AlarmDeviceStatus,
    val tamperEnabled: Boolean,
    val unsetArmMode: Boolean,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, deviceAreaId, status), SensorDevice {
    /** Sensitivity 0 leaves only the magnetic contact; without the reed switch only break-in detection is left. */
    val configurationType: SensorConfigType
        get() = when {
            sensitivity == 0 -> SensorConfigType.ContactOnly
            !reedEnabled -> SensorConfigType.BreakInOnly
            else -> SensorConfigType.BreakInAndContact
        }
}
