package com.brabefen.luna.alarms.armDisarm

/**
 * Adds the subscription features to the combined dashboard view state.
 */
private object SubscriptionFeatureCombiner {
    operator fun invoke(viewState: AlarmDashboardViewState, features: List<SubscriptionFeature>): AlarmDashboardViewState {
        AlarmDashboardViewModel.LOGGER.info("final combine: \n  ${viewState}, \n$features")
        // Only subscriptionFeatures is replaced, and every other field of viewState is kept by the
        // copy.
        return viewState.copy(subscriptionFeatures = features)
    }
}
