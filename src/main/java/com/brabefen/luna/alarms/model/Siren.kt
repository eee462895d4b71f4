package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * One of the hub's sirens, internal or external (an external one has strobe and comfort LED settings). The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class Siren(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val deviceAreaId: List<String>,
    val rfSupervisionEnabled: Boolean,
    val status: AlarmDeviceStatus,
    val tamperEnabled: Boolean?,
    val comfortLedEnabled: Boolean?,
    val strobeEnabled: Boolean?,
    val entryExitToneEnabled: Boolean? = null,
    val volume: AlarmDeviceVolume,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, deviceAreaId, status)
