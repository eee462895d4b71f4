/*
 * Two banner modes: showing a countdown or showing messages.
 */
package com.brabefen.luna.alarms.armDisarm

sealed interface DynamicBannerState {
    data object DisplayCountdown : DynamicBannerState
    data object DisplayMessages : DynamicBannerState
}
