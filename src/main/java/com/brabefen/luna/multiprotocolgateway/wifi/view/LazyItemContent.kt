package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.pelnetro.design.composables.listItem.PelneTroCompactItem

/**
 * Container for the main LazyColumn items.
 * Contains only the UI and does not modify or filter the list.
 *
 * @param devices List of connected devices.
 * @param onDeviceClick Function to call when a device is clicked. The parameter is the device iD.
 */
class LazyItemContent(
    private val devices: List<ConnectedDevice>,
    private val onDeviceClick: (String) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Composes the individual list rows for connected devices, handling both owned
     * and non-owned entries.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within devices, or the list lookup throws.
        val device = devices[index]

        // Only owned devices are clickable and show a trailing icon. Other devices show just their
        // name.
        if (device.isOwner) {
            val title = device.device.name
            // Remembered per callback and device, so the row keeps the same click instance across
            // recompositions until either changes.
            val onDeviceClick: () -> Unit = remember(
                onDeviceClick,
                device
            ) { ConnectedDeviceClickHandler(
                onDeviceClick = onDeviceClick,
                device = device
            ) }

            PelneTroCompactItem(
                headlineText = title,
                trailingIcon = true,
                onClick = onDeviceClick
            )
        } else {
            val title = device.device.name

            PelneTroCompactItem(
                headlineText = title,
                trailingIcon = false
            )
        }
    }
}
