package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * The alarm's keypad. It belongs to no area. The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class AlarmKeypad(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val status: AlarmDeviceStatus,
    val tamperEnabled: Boolean,
    val rfSupervisionEnabled: Boolean,
    val proximityWakeupEnabled: Boolean,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, null, status)
