/*
 * Callable wrapper that forwards each invocation to keepEditingWhenLoadError on the view model.
 */
package com.brabefen.luna.main.house.favorite.devicelist

internal class KeepEditingOnLoadErrorRef(
    private val receiver: FavoriteDevicesViewModel,
) : () -> Unit {
    private fun keepEditingOnLoadError() {
        this.receiver.keepEditingWhenLoadError()
    }

    override fun invoke() {
        this.keepEditingOnLoadError()
    }
}
