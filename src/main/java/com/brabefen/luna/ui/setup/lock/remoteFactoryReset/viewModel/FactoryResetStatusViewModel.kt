/*
 * Holds the screen state for showing the status of a remote factory reset request and handles the
 * user's actions on it. At construction it maps the response status to an initial PendingState,
 * DeniedState or ApprovedState. Later, exit and learnMore post Exit or LearnMore states to the
 * same LiveData. Each state is wrapped as an event result for the observing view.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatus
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse
import com.brabefen.luna.utils.viewmodel.ViewModelResult

class FactoryResetStatusViewModel(val remoteFactoryResetStatus: FactoryResetStatusResponse) :
    ViewModel() {

    /**
     * Declared var because init replaces it with a pre-seeded instance. The activeView getter
     * reads the field on every call, so observers see the replacement.
     */
    private var _activeView: MutableLiveData<ViewModelResult<CurrentViewState>> = MutableLiveData()

    val activeView: LiveData<ViewModelResult<CurrentViewState>>
        get() = _activeView

    init {
        when (remoteFactoryResetStatus.status) {
            FactoryResetStatus.RESET_PENDING -> {
                // The pending date is the response's updatedAt, passed through unchanged.
                _activeView = MutableLiveData(
                    ViewModelResult.Success.Factory.forEvent(
                        CurrentViewState.PendingState(
                            remoteFactoryResetStatus.updatedAt
                        )
                    )
                )
            }
            FactoryResetStatus.RESET_DENIED -> {
                _activeView = MutableLiveData(
                    ViewModelResult.Success.Factory.forEvent(
                        CurrentViewState.DeniedState
                    )
                )
            }
            FactoryResetStatus.RESET_APPROVED -> {
                // Approval carries the response's serial number into the state for the view.
                _activeView = MutableLiveData(
                    ViewModelResult.Success.Factory.forEvent(
                        CurrentViewState.ApprovedState(
                            remoteFactoryResetStatus.serialNumber
                        )
                    )
                )
            }
        }
    }

    sealed class CurrentViewState {

        class PendingState(val date: String) : CurrentViewState()

        object DeniedState : CurrentViewState()

        class ApprovedState(val sn: String) : CurrentViewState()

        /**
         * learnMore always fills this with Urls.REMOTE_FACTORY_RESET.
         */
        class LearnMore(val learnMoreLink: Urls) : CurrentViewState()

        object Exit : CurrentViewState()
    }

    fun exit() {
        // postValue may be called from any thread and delivers on the main thread later; if
        // several posts happen before delivery, only the last is dispatched.
        _activeView.postValue(
            ViewModelResult.Success.Factory.forEvent(
                CurrentViewState.Exit
            )
        )
    }

    fun learnMore() {
        _activeView.postValue(
            ViewModelResult.Success.Factory.forEvent(
                CurrentViewState.LearnMore(
                    Urls.REMOTE_FACTORY_RESET
                )
            )
        )
    }
}
