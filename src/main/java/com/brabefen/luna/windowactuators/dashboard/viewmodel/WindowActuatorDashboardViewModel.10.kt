package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pelnetro.design.composables.card.WindowControlState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var actuatorName: String

    sealed class ViewState {
        data class WindowGroupAndGroupIdData(val groupId: String) : ViewState()
        data class WindowActuatorAndDeviceIdData(val deviceId: String) : ViewState()
        data class WindowControlStateData(val state: WindowControlState) : ViewState()
    }

    /**
     * These special indices are negative and must stay distinct from each other.
     */
    enum class WaSpecialPosition(val index: Int) {
        WINDOW_CONTROL_STATE_DEFAULT_POSITION(-1),
        WINDOW_CONTROL_STATE_MIXED_POSITION(-2),
    }
}
