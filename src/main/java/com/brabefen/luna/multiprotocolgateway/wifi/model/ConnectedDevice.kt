package com.brabefen.luna.multiprotocolgateway.wifi.model

import com.brabefen.luna.model.AAEDevice

/** A device connected to the hub over Bluetooth (a lock); only its owner can open its settings. */
data class ConnectedDevice(
    val device: AAEDevice,
    val isOwner: Boolean
)
