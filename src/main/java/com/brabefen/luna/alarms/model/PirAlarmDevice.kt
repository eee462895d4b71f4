package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * A motion (PIR) sensor, indoor or outdoor. The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class PirAlarmDevice(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val deviceAreaId: List<String>,
    val finalExitEnabled: Boolean,
    val followerEnabled: Boolean,
    val fullArmMode: ArmMode,
    val partArmMode: ArmMode,
    val rfSupervisionEnabled: Boolean,
    val sensitivity: Sensitivity,
    val silentAlarmEnabled: Boolean,
    val status: AlarmDeviceStatus,
    val tamperEnabled: Boolean,
    val unsetArmMode: Boolean,
    val chime: Int,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, deviceAreaId, status), SensorDevice {
    enum class Sensitivity {
        HIGH, MID, LOW
    }
}
