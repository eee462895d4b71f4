/*
 * Snapshot of the whole dashboard screen, rebuilt by the view model whenever one of its separate
 * flows changes; the defaults describe a loading dashboard with no access, no cards and no area
 * selected.
 */
package com.brabefen.luna.alarms.armDisarm

data class AlarmDashboardViewState(
    val dashboardState: DashboardState = DashboardState.Loading,
    val areaModalState: AreaModalState = AreaModalState.HIDDEN,
    val systemIconSetState: IconSetState = IconSetState.NEUTRAL,
    val areaIconSetState: IconSetState = IconSetState.NEUTRAL,
    val armingProgress: Float = 0f,
    val dialogState: AlarmDashboardDialogState = AlarmDashboardDialogState.NONE,
    val accessState: AccessState = AccessState.NO_ACCESS,
    val areaCardViewState: List<AreaCardData> = emptyList(),
    val hasSensorsSetup: Boolean = false,
    val selectedArea: String? = null, // which area is selected
    val subscriptionFeatures: List<SubscriptionFeature> = emptyList()
)
