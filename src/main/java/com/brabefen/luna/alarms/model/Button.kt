package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * A button (panic or other), held for timeForActivation to trigger. The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class Button(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val deviceAreaId: List<String>,
    val chime: Int,
    val updatedAt: String,
    val panicAlarmEnabled: Boolean,
    val rfSupervisionEnabled: Boolean,
    val silentAlarmEnabled: Boolean,
    val status: AlarmDeviceStatus,
    val tamperEnabled: Boolean,
    val timeForActivation: Int,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, deviceAreaId, status)
