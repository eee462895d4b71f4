package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages

/**
 * Combines the banner state, its messages and the countdown content into one banner view state.
 */
private object DynamicBannerCombineLambda {
    /**
     * All three inputs pass through unchanged, so a new value from any source yields a new banner
     * view state.
     */
    operator fun invoke(
        bannerState: DynamicBannerState,
        bannerMessages: DynamicBannerMessages,
        countdownContent: DynamicBannerCountdownContent
    ): DynamicBannerViewState {
        return DynamicBannerViewState(
            bannerState = bannerState,
            bannerMessages = bannerMessages,
            countdownContent = countdownContent
        )
    }
}
