package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.pelnetro.design.composables.listItem.PelneTroCompactItem

/** A lock connected to the hub; only its owner can open it. */
@Composable
fun ConnectedDeviceItem(device: ConnectedDevice, onClick: (String) -> Unit) {
    val onItemClick: (() -> Unit)? = if (device.isOwner) remember(onClick, device) { ConnectedDeviceClickHandler(onClick, device) } else null
    PelneTroCompactItem(title = device.device.name.orEmpty(), onClick = onItemClick)
}

/** An actuator or remote paired to the hub. */
@Composable
fun AAEDeviceItem(device: AAEDevice, onClick: (String) -> Unit) {
    PelneTroCompactItem(title = device.name.orEmpty(), onClick = remember(onClick, device) { AAEDeviceClickHandler(onClick, device) })
}
