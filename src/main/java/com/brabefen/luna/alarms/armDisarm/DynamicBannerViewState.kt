package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.ui.common.UiText

/** What the dashboard's banner shows: the rotating messages, or the arming countdown. */
data class DynamicBannerViewState(
    val dynamicBannerState: DynamicBannerState = DynamicBannerState.DisplayMessages,
    val dynamicBannerMessages: DynamicBannerMessages = DynamicBannerMessages(),
    val dynamicBannerCountdown: DynamicBannerCountdownContent = DynamicBannerCountdownContent(),
)

/** The arming countdown: seconds left, the state being armed to and the areas arming. */
data class DynamicBannerCountdownContent(
    val secondsRemaining: Int = 0,
    val targetArmStateName: UiText = UiText.DynamicString(""),
    val areaNamesJoined: UiText = UiText.DynamicString(""),
)
