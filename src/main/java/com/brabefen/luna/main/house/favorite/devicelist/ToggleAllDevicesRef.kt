/*
 * Callable wrapper that forwards each invocation to toggleSelectAllDevices on the view model.
 */
package com.brabefen.luna.main.house.favorite.devicelist

internal class ToggleAllDevicesRef(
    private val receiver: FavoriteDevicesViewModel,
) : () -> Unit {
    private fun toggleAllDevicesSelection() {
        this.receiver.toggleSelectAllDevices()
    }

    override fun invoke() {
        this.toggleAllDevicesSelection()
    }
}
