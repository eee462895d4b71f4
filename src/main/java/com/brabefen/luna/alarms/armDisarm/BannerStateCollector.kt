package com.brabefen.luna.alarms.armDisarm

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pushes every collected banner view state into the view model's banner state flow.
 */
private class BannerStateCollector(private val viewModel: AlarmDashboardViewModel): FlowCollector<DynamicBannerViewState> {

    override suspend fun emit(value: DynamicBannerViewState) {
        updateBannerState(value)
    }

    suspend fun updateBannerState(state: DynamicBannerViewState) {
        // Replaces the whole banner state, so the latest emitted value wins and no earlier one is
        // kept.
        viewModel.dynamicBannerViewState.value = state
    }
}
