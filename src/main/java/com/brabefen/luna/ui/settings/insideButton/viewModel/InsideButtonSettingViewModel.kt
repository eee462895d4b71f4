/*
 * Loads a lock by id from the repository, then reads and writes a single inside-button parameter
 * on it over Bluetooth. The switch value and the progress of each request are exposed as read-only
 * state flows. initialize should run before setInsideButtonEnabled, because only initialize
 * assigns lock. Every read and write reuses one connection, which is closed when the view model is
 * cleared.
 */
package com.brabefen.luna.ui.settings.insideButton.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = InsideButtonSettingViewModelFactory::class)
class InsideButtonSettingViewModel @AssistedInject constructor(
    @IODispatcher val dispatcher: CoroutineDispatcher,
    val lockRepository: LockRepository,
    @Assisted val lockId: String,
) : ViewModel() {
    /**
     * Assigned only when initialize finds the lock. If setInsideButtonEnabled runs before that,
     * reading lock throws inside its try, and the request ends as Failure.
     */
    lateinit var lock: Lock

    /**
     * Opened before each read and write, and closed only in onCleared.
     */
    private val connection = ManagedLockConnection()

    sealed class InsideButtonRequestState {
        data object Initial : InsideButtonRequestState()
        data object Processing : InsideButtonRequestState()
        data object Success : InsideButtonRequestState()
        data class Failure(val exception: Throwable) : InsideButtonRequestState()
    }

    /**
     * StateFlow that holds the inside button request state for the current lock.
     * UI should observe this value to update the user as it changes.
     */
    val insideButtonRequestState: StateFlow<InsideButtonRequestState> get() = requestState
    /**
     * Starts at Initial. A successful read in initialize leaves it there, so only writes ever
     * reach Success.
     */
    private val mutableRequestState = MutableStateFlow<InsideButtonRequestState>(InsideButtonRequestState.Initial)
    private val requestState = mutableRequestState.asStateFlow()

    val insideButtonState: StateFlow<Boolean> get() = buttonState
    private val mutableButtonState = MutableStateFlow(false)
    private val buttonState = mutableButtonState.asStateFlow()

    /**
     * Replaces any earlier state, including Processing.
     */
    private fun emitFailure(exception: Exception) {
        mutableRequestState.value = InsideButtonRequestState.Failure(exception)
    }

    private fun updateRequestState(state: InsideButtonRequestState) {
        mutableRequestState.value = state
    }

    /**
     * Resets the state to Initial first, so a Failure left from an earlier call does not survive a
     * new load.
     */
    fun initialize() = viewModelScope.launch(dispatcher) {
        updateRequestState(InsideButtonRequestState.Initial)
        val lock = lockRepository.lockFromDB(lockId)
        lock?.let {
            this@InsideButtonSettingViewModel.lock = it
            readInsideButton(it)
        } ?: run {
            // A missing lock means no read is attempted and the switch keeps its current value.
            emitFailure(Exception("Cannot find lock for lock id $lockId"))
        }
    }

    /** Reads the lock's inside-button parameter over its Bluetooth link into the switch. */
    private suspend fun readInsideButton(lock: Lock) {
        try {
            connection.open(lock)
            // Any nonzero value counts as enabled. For example, a value of 2 turns the switch on
            // and 0 turns it off.
            mutableButtonState.value = lock.getParameterOverBLE(INSIDE_BUTTON_PARAMETER).await().optInt("value") != 0
        } catch (e: Exception) {
            emitFailure(e)
        }
    }

    /** Writes [enabled] to the lock's inside-button parameter; the switch shows what the lock took. */
    fun setInsideButtonEnabled(enabled: Boolean) = viewModelScope.launch(dispatcher) {
        updateRequestState(InsideButtonRequestState.Processing)
        try {
            connection.open(lock)
            // The switch follows the value in the lock's reply, not the enabled argument. A reply
            // of 0 after a request for true leaves the switch off, yet the state still becomes
            // Success.
            mutableButtonState.value = lock.setParameterOverBLE(INSIDE_BUTTON_PARAMETER, if (enabled) 1 else 0).await().optInt("value") != 0
            updateRequestState(InsideButtonRequestState.Success)
        } catch (e: Exception) {
            emitFailure(e)
        }
    }

    override fun onCleared() {
        connection.close()
    }

    /**
     * Resets UI state for this view model
     */
    fun onReset() {
        updateRequestState(InsideButtonRequestState.Initial)
        // The switch falls back to off until the next read.
        mutableButtonState.value = false
    }

    companion object {
        private val logger = LoggerFactory.getLogger(InsideButtonSettingViewModel::class.java.simpleName)
        /**
         * The same key is used for both the read and the write.
         */
        private const val INSIDE_BUTTON_PARAMETER = "INSIDE_BUTTON_UNLOCK"
    }
}
