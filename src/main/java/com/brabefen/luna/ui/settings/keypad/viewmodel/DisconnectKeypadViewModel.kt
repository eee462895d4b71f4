package com.brabefen.luna.ui.settings.keypad.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.AuResult as RestResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Takes the keypad off its lock. The keypad settings name the lock by its id ([initialLockName], shown until the
 * lock's own name is read): the lock's keypad is read, the code that resets the keypad is fetched and shown, and once
 * the user has reset the keypad it is removed from the lock in the cloud. A failure's code: [ERROR_NO_CONNECTION] the
 * lock could not be reached, [ERROR_DISCONNECT_FAILED] the keypad could not be disconnected.
 */
@HiltViewModel(assistedFactory = DisconnectKeypadViewModelFactory::class)
class DisconnectKeypadViewModel @AssistedInject constructor(
    @Assisted private val initialLockName: String,
    private val lockRepository: LockRepository,
    private val keypadRepository: KeypadRepository,
    private val restClient: BrabeFenRESTClient,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object ConnectedToLock : ViewState()
        object GetResetCodeComplete : ViewState()
        data class DisconnectedKeypad(val resetCode: String) : ViewState()
        object RemovedKeypad : ViewState()
        object DisconnectKeypadComplete : ViewState()
    }

    private val mutableLockName = MutableStateFlow(initialLockName)
    val lockName: StateFlow<String> = mutableLockName.asStateFlow()

    private val mutableViewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Processing.forInitialization())
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()

    private var keypad: Keypad? = null

    /** Finds the lock's keypad and shows the code that resets it. */
    fun disconnectKeypad() {
        mutableViewState.value = ViewModelResult.Processing.forEvent(SEARCHING_PROGRESS)
        viewModelScope.launch(dispatcher) {
            // A lock the cloud refuses (not the user's, or nobody's) is answered with an HTTP error.
            val lock = runCatching { lockRepository.getLockInfo(initialLockName) }.getOrNull()?.valueOrNull()
            if (lock == null) {
                mutableViewState.value = ViewModelResult.Failure.forEvent("Lock $initialLockName not reached", ERROR_NO_CONNECTION)
                return@launch
            }
            lock.name?.let { mutableLockName.value = it }
            mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.ConnectedToLock)
            val keypad = lock.keypad
            if (keypad == null) {
                mutableViewState.value = ViewModelResult.Failure.forEvent("No keypad on lock ${lock.id}", ERROR_DISCONNECT_FAILED)
                return@launch
            }
            this@DisconnectKeypadViewModel.keypad = keypad
            when (val code = keypadRepository.getResetCode(keypad, true)) {
                is AuResult.Success -> {
                    mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.GetResetCodeComplete)
                    mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.DisconnectedKeypad(code.value.resetCode))
                }
                is AuResult.Failure -> mutableViewState.value =
                    ViewModelResult.Failure.forEvent("No reset code for keypad ${keypad.id}", ERROR_DISCONNECT_FAILED)
            }
        }
    }

    /** The keypad has been reset: it is taken off the lock. */
    fun removeKeypadFromLock() {
        val keypadId = keypad?.id ?: return
        mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.RemovedKeypad)
        viewModelScope.launch(dispatcher) {
            mutableViewState.value = when (restClient.deleteKeypad(keypadId)) {
                is RestResult.Success -> ViewModelResult.Success.forEvent(ViewState.DisconnectKeypadComplete)
                is RestResult.Failure -> ViewModelResult.Failure.forEvent("Keypad $keypadId not removed", ERROR_DISCONNECT_FAILED)
            }
        }
    }

    companion object {
        /** The progress the screen shows as the search for the lock. */
        const val SEARCHING_PROGRESS = 0.5f
        const val ERROR_NO_CONNECTION = 0
        const val ERROR_DISCONNECT_FAILED = 6
    }
}
