/*
 * Opens a Bluetooth connection to the lock as soon as the view model is created, then publishes
 * the module's serial number, or the failure, through viewState. The two click methods push the
 * error screen's choices through that same LiveData. The connection lives in lockConnection until
 * onCleared closes it.
 */
package com.brabefen.luna.ui.setup.lock.titan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

/**
 * The Wi-Fi setup screen's state before the setup starts: the serial number of the Wi-Fi module fitted to a
 * 400 series lock, read from the lock over Bluetooth, and the choices made on the module error screen.
 */
class TitanWifiSetupViewModel(private val lock: Lock?) : ViewModel() {

    /**
     * The serial number outcome and the button clicks share one stream, so a later click replaces
     * the result an observer would see next.
     */
    sealed class TitanWifiSetupViewState {
        data class ModuleSerialNumberSuccess(val moduleSerialNumber: String) : TitanWifiSetupViewState()
        data class ModuleSerialNumberFailed(val throwable: Throwable) : TitanWifiSetupViewState()
        data object LockObjectNull : TitanWifiSetupViewState()
        data object WifiSetupErrorTryAgainClicked : TitanWifiSetupViewState()
        data object WifiSetupErrorCancelClicked : TitanWifiSetupViewState()
    }

    private val mutableViewState = MutableLiveData<TitanWifiSetupViewState>()
    val viewState: LiveData<TitanWifiSetupViewState> = mutableViewState

    private val lockConnection = ManagedLockConnection()

    init {
        readModuleSerialNumber()
    }

    private fun readModuleSerialNumber() {
        // Without a lock no connection is tried, and LockObjectNull is set at once, during
        // construction.
        val lock = lock ?: run {
            mutableViewState.value = TitanWifiSetupViewState.LockObjectNull
            return
        }
        viewModelScope.launch {
            // The state is set once per run. A failed open carries its error, while a successful
            // open goes on to read the module's serial number.
            mutableViewState.value = when (val opened = lockConnection.open(lock)) {
                is AuResult.Failure -> TitanWifiSetupViewState.ModuleSerialNumberFailed(opened.error)
                is AuResult.Success -> try {
                    // Any Exception from the awaited read becomes ModuleSerialNumberFailed instead
                    // of leaving the coroutine.
                    TitanWifiSetupViewState.ModuleSerialNumberSuccess(lock.externalModuleSerialNumber.await())
                } catch (e: Exception) {
                    TitanWifiSetupViewState.ModuleSerialNumberFailed(e)
                }
            }
        }
    }

    fun wifiSetupErrorTryAgainClicked() {
        mutableViewState.value = TitanWifiSetupViewState.WifiSetupErrorTryAgainClicked
    }

    fun wifiSetupErrorCancelClicked() {
        mutableViewState.value = TitanWifiSetupViewState.WifiSetupErrorCancelClicked
    }

    /**
     * Closes the connection before the base cleanup. The coroutine started in viewModelScope is
     * cancelled when the view model is cleared.
     */
    override fun onCleared() {
        lockConnection.close()
        super.onCleared()
    }
}
