/*
 * Holds the setup state for fingerprint registration on a lock, published as one state flow.
 * Creation loads the lock's device resources on the IO dispatcher and publishes the product image
 * or a resource failure. The screen then calls updateViewStatePrepareForRegistration, followed by
 * openBluetoothConnection, which opens the view model's one lock connection and reports success or
 * a Bluetooth error. The connection is closed on request or when the view model is cleared.
 */
package com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Fingerprint registration on a lock with a built-in fingerprint reader (400 series bio): loads the
 * lock's product image, then opens the Bluetooth connection that registration runs over.
 */
@HiltViewModel(assistedFactory = Register400BioFingerprintViewModelFactory::class)
class Register400BioFingerprintViewModel @AssistedInject constructor(
    @Assisted("lockId") private val lockId: String?,
    @Assisted("userId") private val userId: String?,
    private val lockRepository: LockRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    @IODispatcher private val workDispatcher: CoroutineDispatcher
) : ViewModel() {

    sealed class ViewState {
        data class DeviceResource(val productImageUrl: String) : ViewState()
        object OpenBluetoothConnection : ViewState()
        object LockConnectionSuccess : ViewState()
        data class ShowFingerprintSuccessScreen(val productImageUrl: String) : ViewState()
    }

    /**
     * Starts as initialization processing until the resource load finishes.
     */
    private val viewStateFlow =
        MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Processing.forInitialization())
    val viewState: StateFlow<ViewModelResult<ViewState>> = viewStateFlow

    /**
     * One connection for the view model's life; opened and closed through the methods below.
     */
    private val connection = ManagedLockConnection()

    init {
        viewModelScope.launch(workDispatcher) {
            // No lock in the database ends the load here, and the state stays processing.
            val lock = lockRepository.lockFromDB(lockId) ?: return@launch
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(null, lock.serial, null)
            viewStateFlow.value = if (result is AuResult.Success) {
                // A resource without a product image falls back to an empty string.
                ViewModelResult.Success.forInitialization(
                    ViewState.DeviceResource(result.value.mainImageUrls?.productImage ?: "")
                )
            } else {
                ViewModelResult.Failure.forEvent(
                    "Network error when get device resource",
                    FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure
                )
            }
        }
    }

    fun updateViewStatePrepareForRegistration() {
        viewStateFlow.value = ViewModelResult.Success.forEvent(ViewState.OpenBluetoothConnection)
    }

    fun openBluetoothConnection() {
        // A missing lock gives a null result, which fails the same way as a refused connection.
        viewModelScope.launch(workDispatcher) {
            val lock = lockRepository.lockFromDB(lockId)
            val result = lock?.let { connection.open(it) }
            viewStateFlow.value = if (result is AuResult.Success) {
                ViewModelResult.Success.forEvent(ViewState.LockConnectionSuccess)
            } else {
                LOG.error("Bluetooth connection to lock {} failed", lockId)
                ViewModelResult.Failure.forEvent(
                    "Bluetooth connection failed",
                    FingerprintErrors.FingerprintRegistrationErrors.LockConnectionBluetoothError
                )
            }
        }
    }

    fun closeBluetoothConnection() {
        connection.close()
    }

    /**
     * Closes the connection so it does not outlive the view model.
     */
    override fun onCleared() {
        connection.close()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(Register400BioFingerprintViewModel::class.java.simpleName)
    }
}
