/*
 * Callable wrapper whose invocation calls getHouseDevices on the view model.
 */
package com.brabefen.luna.main.house.favorite.devicelist

internal class ReloadHouseDevicesRef(
    private val receiver: FavoriteDevicesViewModel,
) : () -> Unit {
    private fun reloadHouseDevices() {
        this.receiver.getHouseDevices()
    }

    override fun invoke() {
        this.reloadHouseDevices()
    }
}
