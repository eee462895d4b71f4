/*
 * Adapts dismissBanners to a no-argument callback that passes both stored banner states on every
 * call.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.MutableState

internal class DismissBannersReference(
    private val bannerState: MutableState<Boolean>,
    private val otherBannerState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        dismissBanners(bannerState, otherBannerState)
    }
}
