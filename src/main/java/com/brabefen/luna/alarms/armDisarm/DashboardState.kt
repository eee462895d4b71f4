/*
 * Lists the states a dashboard can be in; only Alarm carries data, and the rest are singletons.
 */
package com.brabefen.luna.alarms.armDisarm

sealed interface DashboardState {
    data object Loading : DashboardState
    data object EverythingIsFine : DashboardState
    data object ErrorLoading : DashboardState
    data object AlarmIsOffline : DashboardState
    /**
     * Carries which alarm type is active.
     */
    data class Alarm(val alarmType: AlarmType) : DashboardState
    data object TestModeEnabled : DashboardState
    data object FirmwareUpdateInProgress : DashboardState
}
