package com.brabefen.luna.alarms.armDisarm

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores every collected view state, with the view model's current subscription features, in the view state flow.
 */
private class SubscriptionFeatureCollector(private val viewModel: AlarmDashboardViewModel): FlowCollector<AlarmDashboardViewState> {

    override suspend fun emit(value: AlarmDashboardViewState) {
        updateSubscriptionFeatures(value)
    }

    suspend fun updateSubscriptionFeatures(state: AlarmDashboardViewState) {
        // Features come from the view model's current value rather than the emitted state, so any
        // features already in it are discarded.
        viewModel.viewState.value = state.copy(subscriptionFeatures = (viewModel.subscriptionFeatures).value)
    }
}
