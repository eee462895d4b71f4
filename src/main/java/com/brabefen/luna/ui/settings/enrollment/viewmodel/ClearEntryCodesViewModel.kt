/*
 * Clears the entry PIN codes stored on a lock over BLE as soon as the ViewModel is created, and
 * reports the result through LiveData. clearPins runs on the injected IO dispatcher. It loads the
 * lock by viewState.lockId, opens a ManagedLockConnection, then awaits the Rx clear command. A
 * missing lock posts a Failure event. Every other outcome posts a Success event that wraps either
 * ClearEntryCodesComplete or ClearEntryCodesCompleteWithError. In the error case BLE_ERROR is
 * first written into the shared viewState, which the observer receives back inside the event.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ClearEntryCodesViewModel.ClearEntryCodesViewState.ClearEntryCodesComplete
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ClearEntryCodesViewModel.ClearEntryCodesViewState.ClearEntryCodesCompleteWithError
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = ClearEntryCodesViewModelFactory::class)
@StabilityInferred(parameters = 0)
class ClearEntryCodesViewModel @AssistedInject constructor(
    @Assisted val viewState: ModuleConfigViewState.ClearEntryCodes,
    val lockRepository: LockRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * postValue is used throughout because the work runs off the main thread. If several values
     * are posted before the main thread handles them, observers see only the latest one.
     */
    private val resultLiveData = MutableLiveData<ViewModelResult<ClearEntryCodesViewState>>()
    val clearEntryCodeViewState: LiveData<ViewModelResult<ClearEntryCodesViewState>>
        get() = resultLiveData
    /**
     * One connection per ViewModel instance, opened inside clearPins.
     */
    private val connection = ManagedLockConnection()

    /**
     * The clear starts at construction, so the screen only has to observe. Each further call to
     * clearPins launches another independent run.
     */
    init {
        clearPins()
    }

    fun clearPins() {

        viewModelScope.launch(dispatcher) {

            val lock = lockRepository.lockFromDB(viewState.lockId)
            // A missing lock is reported as a Failure. Connection and command problems arrive as
            // Success carrying an error state, so observers must handle both shapes.
            if (lock == null) {
                LOG.debug("Failure to get lock object")
                resultLiveData.postValue(ViewModelResult.Failure.forEvent("No lock object found"))
                return@launch
            }

            val result = connection.open(lock)

            when (result) {
                is AuResult.Success -> {
                    try {
                        // doOnError and doOnSuccess post the outcome as side effects before await
                        // returns. An Rx error also surfaces from await into the catch below,
                        // which handles exceptions thrown around the command as well.
                        lock.clearPinCodesRx(true)
                            .doOnError(::onClearError)
                            .doOnSuccess(::onClearSuccess)
                            .await()
                    } catch (e: Exception) {
                        LOG.debug("Could not send ble command to clear pins.")

                        // The error is written into the viewState passed in, so the caller's
                        // reference and the posted event both carry BLE_ERROR.
                        viewState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR

                        resultLiveData.postValue(
                            ViewModelResult.Success.forEvent(
                                ClearEntryCodesCompleteWithError(viewState)
                            )
                        )
                    }
                }
                is AuResult.Failure -> {
                    LOG.debug("Could not connect to the lock by ble.")

                    // A failed connection is given the same BLE_ERROR as a failed command, so this
                    // state alone cannot tell the two apart.
                    viewState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR

                    resultLiveData.postValue(
                        ViewModelResult.Success.forEvent(
                            ClearEntryCodesCompleteWithError(viewState)
                        )
                    )
                }
            }
        }
    }

    private fun onClearError(e: Throwable) {

        viewState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR

        resultLiveData.postValue(
            ViewModelResult.Success.forEvent(
                ClearEntryCodesCompleteWithError(viewState)
            )
        )
    }

    /**
     * The Boolean from the command is not inspected. Any successful emission counts as complete.
     */
    private fun onClearSuccess(b: Boolean) {
        resultLiveData.postValue(ViewModelResult.Success.forEvent(ClearEntryCodesComplete(viewState)))
    }

    /**
     * Both outcomes wrap the same viewState object. The error detail lives in viewState.error
     * rather than in the subclass.
     */
    sealed class ClearEntryCodesViewState {
        data class ClearEntryCodesComplete(val viewState: ModuleConfigViewState.ClearEntryCodes) :
            ClearEntryCodesViewState()

        data class ClearEntryCodesCompleteWithError(val viewState: ModuleConfigViewState.ClearEntryCodes) :
            ClearEntryCodesViewState()

    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ClearEntryCodesViewModel::class.java.simpleName)
    }

}
