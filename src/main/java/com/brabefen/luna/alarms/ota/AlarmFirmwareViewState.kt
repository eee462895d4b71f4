/*
 * Immutable state for the firmware update screen. By default it holds a default hub, unknown
 * availability (null), no devices to update, and an idle phase.
 */
package com.brabefen.luna.alarms.ota

import com.brabefen.luna.alarms.model.AlarmHub

data class AlarmFirmwareViewState(
    val alarm: AlarmHub = AlarmHub.default(),
    val isFirmwareUpdateAvailable: Boolean? = null,
    val devicesToUpdate: List<AlarmDeviceToUpdate> = listOf(),
    val processingState: ProcessingState = ProcessingState.IDLE,
) {

    /**
     * Phases of two operations, checking and triggering, each with loading, success and error;
     * IDLE precedes both.
     */
    enum class ProcessingState {
        IDLE,
        CHECKING_FOR_UPDATES_LOADING,
        CHECKING_FOR_UPDATES_SUCCESS,
        CHECKING_FOR_UPDATES_ERROR,
        TRIGGER_UPDATE_LOADING,
        TRIGGER_UPDATE_SUCCESS,
        TRIGGER_UPDATE_ERROR
    }
}
