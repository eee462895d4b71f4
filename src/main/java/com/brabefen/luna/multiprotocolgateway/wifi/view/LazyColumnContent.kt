package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.pelnetro.design.composables.listItem.PelneTroCompactItem

/**
 * A class that encapsulates the logic for populating a `LazyColumn` with different sections.
 *
 * This class allows for the conditional addition of headers and items to a `LazyColumn`.
 *
 * @property showConnectedHeader Indicates whether to show a header for connected devices.
 * @property connectedDevices The list of connected devices to be displayed.
 * @property showAaeHeader Indicates whether to show a header for AAE devices.
 * @property aaeDevices The list of AAE devices to be displayed.
 * @property onConnectedDeviceClick Callback for when a connected device is clicked, passing its name.
 * @property onAaeDeviceClick Callback for when an AAE device is clicked, passing its identifier.
 */
class LazyColumnContent(
    private val showConnectedHeader: Boolean,
    private val connectedDevices: List<ConnectedDevice>,
    private val showAaeHeader: Boolean,
    private val aaeDevices: List<AAEDevice>,
    private val onConnectedDeviceClick: (String) -> Unit,
    private val onAaeDeviceClick: (String) -> Unit
) {
    /**
     * Populates the provided `LazyListScope` with headers and items for both connected and AAE devices.
     * This method conditionally adds headers based on the provided flags and iterates through the device lists
     * to create selectable items for each device.
     *
     * @param lazyColumn The `LazyListScope` to which headers and items will be added.
     */
    fun populateLazyColumn(lazyColumn: LazyListScope) {
        // Each header depends only on its flag, not on whether its list is empty. A true flag with
        // an empty list shows a header with nothing under it. The order of these calls sets the
        // on-screen order: connected header, connected devices, AAE header, AAE devices.
        if (showConnectedHeader) {
            lazyColumn.item { TitleContent(stringResource(R.string.hub_settings_title_connected_wifi_device_list)) }
        }
        // No key is given, so rows are keyed by position. Connected rows report the device name on
        // click, not an identifier.
        lazyColumn.items(connectedDevices) { device ->
            PelneTroCompactItem(
                title = device.name,
                subTitle = device.type,
                onClick = { onConnectedDeviceClick(device.name) }
            )
        }
        if (showAaeHeader) {
            lazyColumn.item { TitleContent(stringResource(R.string.hub_settings_title_connected_aae_device_list)) }
        }
        // AAE rows have no subtitle, and their click reports the device identifier rather than its
        // name.
        lazyColumn.items(aaeDevices) { device ->
            PelneTroCompactItem(
                title = device.name,
                onClick = { onAaeDeviceClick(device.identifier) }
            )
        }
    }
}
