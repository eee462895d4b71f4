/*
 * Sealed set of alarm schedule screen states: loaded schedules, general or delete progress,
 * success, a typed error, or pending with an edit-mode flag.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

sealed interface AlarmScheduleViewState {
    data class Loaded(val schedules: List<AlarmScheduleData>) : AlarmScheduleViewState

    data object Progress : AlarmScheduleViewState

    data object Success : AlarmScheduleViewState

    data class Error(val errorType: AlarmScheduleError) : AlarmScheduleViewState

    data class Pending(val editMode: Boolean = false) : AlarmScheduleViewState

    data object DeleteProgress : AlarmScheduleViewState
}
