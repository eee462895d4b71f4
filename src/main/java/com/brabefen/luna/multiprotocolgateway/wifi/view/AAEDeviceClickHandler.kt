package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.model.AAEDevice

/**
 * A click handler for AAE devices associated with a specific item in the LazyColumn.
 *
 * @param onDeviceClick  The lambda function to invoke when the item is clicked.
 * @param device The device associated with the clicked item.
 */
internal class AAEDeviceClickHandler(
    private val onDeviceClick: (String) -> Unit,
    private val device: AAEDevice
): () -> Unit {
    /**
     * Invokes the callback function with the unique identifier of the device.
     */
    fun reportDeviceId() {
        // AAEDevice carries its id directly, unlike ConnectedDevice.
        onDeviceClick(device.id)
    }

    /**
     * Invokes the callback to handle a device click action.
     */
    override fun invoke() {
        // Lets an instance be passed wherever a () -> Unit click callback is expected.
        reportDeviceId()
    }
}
