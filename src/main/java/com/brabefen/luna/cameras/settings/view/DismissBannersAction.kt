/*
 * Wraps the two banner flags in a no-argument function object whose call passes both to
 * dismissBanners.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.MutableState

class DismissBannersAction(
    private val firstBannerState: MutableState<Boolean>,
    private val secondBannerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dismissBanners(firstBannerState, secondBannerState)
    }
}
