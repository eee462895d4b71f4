/*
 * Exposes the all-devices screen state as a read-only StateFlow backed by a private
 * MutableStateFlow. Init fills the bottom-sheet actions during construction, so the first value
 * any collector reads already holds the three actions.
 */
package com.brabefen.luna.main.house.devices

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class AllDevicesViewModel @Inject constructor(
) : ViewModel() {
    private val mutableUiState: MutableStateFlow<AllDevicesUiState> = MutableStateFlow(AllDevicesUiState())
    val uiState: StateFlow<AllDevicesUiState> = mutableUiState

    init {
        getAllDevices()
    }

    fun getAllDevices() {
        // update swaps in the copied state atomically and keeps any other fields; calling it again
        // only rewrites the same list.
        mutableUiState.update {
            it.copy(
                actionSheetItems = listOf(
                    AllDevicesBottomActionType.ADD_NEW_DEVICES,
                    AllDevicesBottomActionType.CREATE_SECURITY_AREA,
                    AllDevicesBottomActionType.CREATE_WINDOW_GROUP
                )
            )
        }
    }
}
