package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.windowactuators.model.WindowActuatorBatteryInfo
import com.google.gson.annotations.SerializedName

/** A remote's settings page: its name, type, serial number, location, battery and radio address. */
data class WindowActuatorRemoteSettings(
    @SerializedName("name") var remoteName: String = "",
    @SerializedName("serialNumber") val serialNumber: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("battery") val batteryInfo: WindowActuatorBatteryInfo? = null,
    @SerializedName("zigbeeMacAddress") val zigbeeMacAddress: String = "",
    val aaeDeviceType: AAEDeviceType = AAEDeviceType.WINDOW_ACTUATOR_REMOTE,
)
