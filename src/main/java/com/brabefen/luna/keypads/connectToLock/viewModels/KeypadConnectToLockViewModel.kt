package com.brabefen.luna.keypads.connectToLock.viewModels

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.KeypadData
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.quabevan.network.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.BrabeFen
import com.quabevan.network.model.keypad.KeypadHandshakeKeysResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

/**
 * Connects a newly found keypad to one of the user's locks: lists the locks it can go on (owned, with no keypad
 * yet), pairs keypad and lock in the cloud once one is chosen, fetches the keypad's handshake keys and opens the
 * keypad's Bluetooth link. Each step's success is a [ViewState] that the screen answers by starting the next one.
 */
@HiltViewModel(assistedFactory = KeypadConnectToLockViewModel.Factory::class)
class KeypadConnectToLockViewModel @AssistedInject constructor(
    @Assisted keypadSerialNumber: String?,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    @AssistedFactory
    interface Factory {
        fun create(keypadSerialNumber: String?): KeypadConnectToLockViewModel
    }

    sealed class ViewState {
        data class CompatibleLocksFound(val list: List<Lock>) : ViewState()
        object LockSelectedByUser : ViewState()
        data class ConnectToLockAPISuccess(val keypadId: String) : ViewState()
        data class GetHandShakeKeySuccess(val keypadHandshakeKeysResponse: KeypadHandshakeKeysResponse) : ViewState()
        object ConnectKeypadToLockCompleted : ViewState()
        object DeleteKeypadSuccessful : ViewState()
    }

    /** Why a step failed; the screens pick their error route by it (the cause of the failure). */
    sealed class KeypadConnectToLockError(message: String, cause: Throwable? = null) : Exception(message, cause) {
        class NetworkError(cause: Throwable?) : KeypadConnectToLockError("The cloud call failed", cause)
        class BleConnectionError(cause: Throwable?) : KeypadConnectToLockError("No Bluetooth link to the keypad", cause)
        class HandshakeError(cause: Throwable?) : KeypadConnectToLockError("The keypad's handshake keys are missing", cause)
        class LockNotFoundError : KeypadConnectToLockError("No lock the keypad can be added to")
    }

    /** The keypad being set up, known by its serial number. */
    val keypad = Keypad(null).apply { serial = keypadSerialNumber }

    /** The keypad's id once the cloud has paired it with the lock. */
    var keypadID: String? = null
        private set

    @StringRes val selectLockScreenTitle: Int = R.string.select_lock_heading
    @StringRes val selectLockScreenDescription: Int =
        if (SerialNumberCollectorUtil.isMercuryKeypad(keypadSerialNumber)) R.string.device_lock_screen_title
        else R.string.add_keypad_to_lock_title
    val selectLockScreenAlertDialog = "SelectLockScreenAlertDialog"

    private val mutableViewState = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState: LiveData<ViewModelResult<ViewState>> = mutableViewState

    private val mutableShouldShowDelayedText = MutableStateFlow(false)
    /** Set when connecting has taken longer than [DELAYED_TEXT_AFTER_MS]. */
    val shouldShowDelayedText: StateFlow<Boolean> = mutableShouldShowDelayedText.asStateFlow()

    private var compatibleLocks: List<Lock> = emptyList()
    var selectedLock: Lock? = null
        private set

    init {
        loadCompatibleLocks()
    }

    private fun loadCompatibleLocks() = viewModelScope.launch(dispatcher) {
        compatibleLocks = lockRepository.locksFromDB().filter { it.isCompatibleLockForKeypad() }
        // The first lock stands chosen until the user picks another, as the list shows it.
        selectedLock = compatibleLocks.firstOrNull()
        post(
            if (compatibleLocks.isEmpty()) failure(KeypadConnectToLockError.LockNotFoundError())
            else ViewModelResult.Success.forEvent(ViewState.CompatibleLocksFound(compatibleLocks))
        )
    }

    /** The lock the user picked, by its id. */
    fun setSelectedLock(lockId: String) {
        selectedLock = compatibleLocks.firstOrNull { it.ID == lockId } ?: selectedLock
    }

    /** The user confirmed the lock: the connection starts. */
    fun continueToAddKeypadToLock() {
        post(ViewModelResult.Success.forEvent(ViewState.LockSelectedByUser))
    }

    fun connectLockToKeypad() {
        val lock = selectedLock ?: return post(failure(KeypadConnectToLockError.LockNotFoundError()))
        viewModelScope.launch(dispatcher) {
            mutableShouldShowDelayedText.value = false
            val delayedText = launch {
                delay(DELAYED_TEXT_AFTER_MS)
                mutableShouldShowDelayedText.value = true
            }
            val result = BrabeFen.remoteRepo.associateKeypadToLock(keypad.serial, lock.ID)
            delayedText.cancel()
            post(
                when (result) {
                    is AuResult.Success -> result.value.keypadId?.let {
                        keypadID = it
                        keypad.setID(it)
                        keypad.setLockID(lock.ID)
                        // The setup's later steps read the lock and its keypad from the database, as the sync keeps them.
                        KeypadData(keypad).save()
                        lockRepository.coUpdateLockInfo(lock)
                        ViewModelResult.Success.forEvent(ViewState.ConnectToLockAPISuccess(it))
                    } ?: failure(KeypadConnectToLockError.NetworkError(IllegalStateException("No keypad id")))
                    is AuResult.Failure -> failure(KeypadConnectToLockError.NetworkError(result.error))
                }
            )
        }
    }

    fun getKeypadHandshakeKey(keypadId: String) {
        val lock = selectedLock ?: return post(failure(KeypadConnectToLockError.LockNotFoundError()))
        viewModelScope.launch(dispatcher) {
            post(
                when (val result = BrabeFen.remoteRepo.getKeypadKeys(keypadId, lock.ID)) {
                    is AuResult.Success ->
                        if (result.value.clientHandshakeKey == null || result.value.lockHandshakeKey == null)
                            failure(KeypadConnectToLockError.HandshakeError(null))
                        else ViewModelResult.Success.forEvent(ViewState.GetHandShakeKeySuccess(result.value))
                    is AuResult.Failure -> failure(KeypadConnectToLockError.NetworkError(result.error))
                }
            )
        }
    }

    /** Opens the keypad's Bluetooth link (the keys came with [keypadHandshakeKeysResponse]); the connection is then done. */
    fun openKeypadBLEConnection(keypadHandshakeKeysResponse: KeypadHandshakeKeysResponse) {
        viewModelScope.launch(dispatcher) {
            post(
                try {
                    keypad.openBLConnection().firstOrError().await()
                    // The version the keypad reports over its link goes to the cloud's record, which the setup's firmware check reads.
                    keypad.checkForFirmwareUpdates().await()
                    ViewModelResult.Success.forEvent(ViewState.ConnectKeypadToLockCompleted)
                } catch (e: Exception) {
                    failure(KeypadConnectToLockError.BleConnectionError(e))
                }
            )
        }
    }

    /** Takes the keypad off the lock again (the setup is given up). */
    fun disconnectKeypadToLock(keypadId: String) {
        keypad.closeBLConnection()
        viewModelScope.launch(dispatcher) {
            post(
                when (val result = BrabeFen.restClient().deleteKeypad(keypadId)) {
                    is AuResult.Success -> {
                        keypadID = null
                        ViewModelResult.Success.forEvent(ViewState.DeleteKeypadSuccessful)
                    }
                    is AuResult.Failure -> failure(KeypadConnectToLockError.NetworkError(result.error))
                }
            )
        }
    }

    /** Starts over from the lock list, keeping the keypad's cloud record. */
    fun registerDeviceAgainWithoutDeletion() {
        keypadID = null
        loadCompatibleLocks()
    }

    override fun onCleared() {
        keypad.closeBLConnection()
    }

    private fun post(result: ViewModelResult<ViewState>) = mutableViewState.postValue(result)

    private fun failure(error: KeypadConnectToLockError): ViewModelResult<ViewState> =
        ViewModelResult.Failure.forEvent(error.message, error as Throwable)

    companion object {
        const val DELAYED_TEXT_AFTER_MS = 10_000L
    }
}
