package com.brabefen.luna.ui.settings.motion

/** How long a motion event keeps the lock's camera recording: off, or on for [On.timeSeconds]. */
sealed class EventTriggerStatus {
    object Off : EventTriggerStatus()
    data class On(val timeSeconds: Int) : EventTriggerStatus()
}

/** The event trigger time screen: loading the lock's policy, failed to, or showing the choice and its save. */
sealed class EventTriggerTimeUiState {
    object Loading : EventTriggerTimeUiState()
    object LoadFailed : EventTriggerTimeUiState()

    data class Normal(
        val currentEventTriggerStatus: EventTriggerStatus,
        val saveState: SaveState,
    ) : EventTriggerTimeUiState() {
        sealed class SaveState {
            object None : SaveState()
            object Saving : SaveState()
            object Success : SaveState()
            object Failed : SaveState()
        }
    }
}
