/*
 * Passes picked alerts from ChooseEventFragment to observers as a single LiveData value.
 * publishSmartAlert wraps each pick in OnPublishSmartAlert, and getViewState exposes the value
 * read-only.
 */
package com.brabefen.luna.ui.smartAlerts.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.model.schedule.SmartAlert

/** Carries the event chosen in ChooseEventFragment back to the smart alert being made. */
class NewSmartAlertViewModel : ViewModel() {

    sealed class NewSmartAlertViewState {
        data class OnPublishSmartAlert(val smartAlert: SmartAlert) : NewSmartAlertViewState()
    }

    private val viewState = MutableLiveData<NewSmartAlertViewState>()

    fun getViewState(): LiveData<NewSmartAlertViewState> = viewState

    fun publishSmartAlert(smartAlert: SmartAlert) {
        // Assigning value must happen on the main thread. Each call replaces the previous pick,
        // and an observer that starts later still gets the latest one.
        viewState.value = NewSmartAlertViewState.OnPublishSmartAlert(smartAlert)
    }
}
