/*
 * Lists the states of the camera schedule screen: Pending carries an edit-mode flag, Error carries
 * the error kind, and Loaded pairs the schedules with the camera list.
 */
package com.brabefen.luna.cameras.settings.schedules

import com.brabefen.luna.model.doorbell.Doorbell

sealed interface CameraScheduleViewState {
    data class Pending(val editMode: Boolean = false) : CameraScheduleViewState
    data object Progress : CameraScheduleViewState
    data object Success : CameraScheduleViewState
    data class Error(
        val errorType: CameraScheduleError
    ) : CameraScheduleViewState
    data class Loaded(val schedules: List<CameraScheduleData>, val cameras: List<Doorbell>) : CameraScheduleViewState
    data object DeleteProgress : CameraScheduleViewState
}
