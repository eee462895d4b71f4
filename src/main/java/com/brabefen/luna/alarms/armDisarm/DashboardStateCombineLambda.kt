package com.brabefen.luna.alarms.armDisarm

/**
 * Combines the separate dashboard state sources into one dashboard view state.
 */
private object DashboardStateCombineLambda {
    /**
     * Both icon set parameters share a type, so swapping them at a call site still compiles. The
     * primary set comes first.
     */
    operator fun invoke(
        dashboardState: DashboardState,
        areaModalState: AreaModalState,
        iconSetState: IconSetState,
        secondaryIconSetState: IconSetState,
        contentOpacity: Float,
        dialogState: AlarmDashboardDialogState,
        ruleSetState: AccessState,
        areaCards: List<AreaCardData>,
        statusBarActionEnabled: Boolean,
        statusBarStatusText: String
    ): AlarmDashboardViewState {
        // contentOpacity is stored as overlayOpacity and ruleSetState as accessState. Every other
        // field keeps its name.
        return AlarmDashboardViewState(
            alarmDashboardState = dashboardState,
            areaModalState = areaModalState,
            iconsState = iconSetState,
            secondaryIconState = secondaryIconSetState,
            overlayOpacity = contentOpacity,
            dialogState = dialogState,
            accessState = ruleSetState,
            areaCards = areaCards,
            statusBarActionEnabled = statusBarActionEnabled,
            statusBarStatusText = statusBarStatusText
        )
    }
}
