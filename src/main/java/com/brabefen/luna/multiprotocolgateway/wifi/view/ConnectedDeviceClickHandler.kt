package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice

/**
 * A click handler for items within a LazyColumn.
 *
 * @param onDeviceClick  The lambda function to invoke when the item is clicked.
 * @param device The device associated with the clicked item.
 */
internal class ConnectedDeviceClickHandler(
    private val onDeviceClick: (String) -> Unit,
    private val device: ConnectedDevice
): () -> Unit {
    /**
     * Invokes the callback function with the unique identifier of the device.
     */
    fun reportDeviceId() {
        // Reports the id of the wrapped device, not of the ConnectedDevice entry itself.
        onDeviceClick(device.device.id)
    }

    /**
     * Invokes the callback to handle a device click action.
     */
    override fun invoke() {
        // Lets an instance be passed wherever a () -> Unit click callback is expected.
        reportDeviceId()
    }
}
