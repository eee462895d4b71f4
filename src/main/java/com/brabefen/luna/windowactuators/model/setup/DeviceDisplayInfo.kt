package com.brabefen.luna.windowactuators.model.setup

import com.brabefen.luna.commons.model.AAEDeviceType

/** One kind of device the hub found in search mode (actuators or remotes) and how many of it. */
data class DeviceDisplayInfo(
    val deviceType: AAEDeviceType,
    val quantity: Int,
)
