package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * A key fob that arms and disarms the areas it is given, for the user it belongs to. The getters of name, ID, serial and deviceType carry other JVM names, since the
 * device interface's getters are implemented by [AlarmDevice].
 */
@Parcelize
data class KeyFob(
    @get:JvmName("deviceName") val name: String,
    @get:JvmName("deviceId") val ID: String,
    @get:JvmName("alarmDeviceType") val deviceType: AAEDeviceType,
    @get:JvmName("deviceSerial") val serial: String,
    override var location: String,
    override var alarmId: String,
    val deviceAreaId: List<String>,
    val status: AlarmDeviceStatus,
    val userId: String?,
    val stickToAllAreas: Boolean,
) : AlarmDevice(ID, serial, name, deviceType, location, alarmId, deviceAreaId, status)
