/*
 * init starts load on the IO dispatcher, which looks up the lock and takes its PIN length range
 * and master slot. It then builds a MasterCodeManager on this view model's own Bluetooth
 * connection and reads the current code. Every outcome goes into one LiveData of ViewModelResult,
 * either as an initialization result (a failure closes the screen) or as an event. clickEditAction
 * does nothing until load has built the manager, so taps before that, or after the lock was
 * missing, are ignored. The connection is shut down in onCleared.
 */
package com.brabefen.luna.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.settings.MasterCodeException
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.masterCode.MasterCodeManager
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.getPinLengthRange
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The master-code screen: reads the lock's master code over Bluetooth on start and writes the one the user
 * enters once it has a length the lock takes.
 */
@HiltViewModel(assistedFactory = MasterCodeSettingsViewModelFactory::class)
class MasterCodeSettingsViewModel @AssistedInject constructor(
    @Assisted private val lockId: String?,
    private val lockRepository: LockRepository,
    @IODispatcher private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object SetMasterCodeSucceed : ViewState()
        data class MasterCodeViewStateData(val masterCode: String, val pinLengthMax: Int) : ViewState()
        object ShowKeyBoard : ViewState()
        object ShowDone : ViewState()
    }

    /**
     * Work on the IO dispatcher uses postValue; code running on the main thread sets value
     * directly.
     */
    private val mViewState = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState: LiveData<ViewModelResult<ViewState>> get() = mViewState

    /**
     * This connection belongs to this view model alone and is shut down in onCleared.
     */
    private val connection = ManagedLockConnection()
    /**
     * This is null until load gets past the database lookup, so it stays null for a lock that
     * isn't in the database.
     */
    private var manager: MasterCodeManager? = null
    /**
     * This is null when the lock has no capabilities or no master slot; it is passed on to the
     * manager unchanged.
     */
    private var masterSlot: Int? = null
    /**
     * Both bounds stay at the default until load reads the lock's range; equal bounds mean the
     * lock takes one exact length.
     */
    private var pinLengthMin = DEFAULT_PIN_LENGTH
    private var pinLengthMax = DEFAULT_PIN_LENGTH

    init {
        // The value is set directly, not posted, so the Processing state is in place before load
        // can post anything.
        mViewState.value = ViewModelResult.Processing.forInitialization()
        viewModelScope.launch(ioDispatcher) { load() }
    }

    private suspend fun load() {
        val lock = lockRepository.lockFromDB(lockId)
        if (lock == null) {
            // postValue is used because this runs on the IO dispatcher; CLOSE_SCREEN tells the
            // screen to close.
            mViewState.postValue(ViewModelResult.Failure.forInitialization("No lock $lockId", CLOSE_SCREEN))
            return
        }
        // The result is split into its min and max, with the default length passed in as the
        // fallback.
        lock.getPinLengthRange(DEFAULT_PIN_LENGTH).let { (min, max) ->
            pinLengthMin = min
            pinLengthMax = max
        }
        masterSlot = lock.capabilities?.masterPinSlot
        val masterCodeManager = MasterCodeManager(connection, lock).also { manager = it }
        // This Bluetooth read decides whether the screen can stay open: on failure the error is
        // logged and the screen closes with the error's message.
        when (val code = masterCodeManager.getMasterCode(masterSlot)) {
            is AuResult.Success -> withContext(Dispatchers.Main) {
                // Set, not posted: the keyboard event must not replace the code before it is shown.
                mViewState.value = ViewModelResult.Success.forInitialization(ViewState.MasterCodeViewStateData(code.value, pinLengthMax))
                mViewState.value = ViewModelResult.Success.forEvent(ViewState.ShowKeyBoard)
            }
            is AuResult.Failure -> {
                logger.error("Could not read the master code", code.error)
                mViewState.postValue(ViewModelResult.Failure.forInitialization(code.error.message, CLOSE_SCREEN))
            }
        }
    }

    /** The keyboard came up: the save button now reads "done". */
    fun onKeyboardShowAction() {
        // This must be called on the main thread, because value is set directly.
        mViewState.value = ViewModelResult.Success.forEvent(ViewState.ShowDone)
    }

    /** Saves [masterCode] when its length fits the lock; otherwise says which lengths it takes. */
    fun clickEditAction(masterCode: String) {
        val manager = manager ?: return
        val lengthError = when {
            // Range case: with min 4 and max 8, "123" (length 3) gives the scope error for 4..8,
            // while "1234" passes.
            pinLengthMin != pinLengthMax && masterCode.length !in pinLengthMin..pinLengthMax ->
                MasterCodeException.MasterCodeScopeLengthException(pinLengthMin, pinLengthMax)
            // Fixed case: with min = max = 6, "12345" gives the length error for 6.
            pinLengthMin == pinLengthMax && masterCode.length != pinLengthMax ->
                MasterCodeException.MasterCodeLengthException(pinLengthMax)
            else -> null
        }
        if (lengthError != null) {
            // A rejected length never reaches the lock: no Processing state is shown and nothing
            // is written.
            mViewState.value = ViewModelResult.Failure.forEvent(error = lengthError)
            return
        }
        // Processing is shown at once on the main thread, and the write's outcome is posted later
        // from the IO dispatcher.
        mViewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(ioDispatcher) {
            when (val result = manager.setMasterCode(masterCode, masterSlot)) {
                is AuResult.Success -> mViewState.postValue(ViewModelResult.Success.forEvent(ViewState.SetMasterCodeSucceed))
                is AuResult.Failure -> mViewState.postValue(ViewModelResult.Failure.forEvent(error = result.error))
            }
        }
    }

    override fun onCleared() {
        // The Bluetooth connection this view model owns is shut down when the view model goes for
        // good.
        connection.shutdownNow()
        super.onCleared()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MasterCodeSettingsViewModel::class.java)
        /**
         * This default is used both as the starting range and as the fallback given to
         * getPinLengthRange.
         */
        private const val DEFAULT_PIN_LENGTH = 6

        /** The screen cannot work without the lock's master code: it closes. */
        const val CLOSE_SCREEN = 132
    }
}
