/*
 * Holds what the reskinned bridge setup screens share as one StateFlow. Its first values come from
 * the launch arguments in the SavedStateHandle, and init at once fetches the bridge's resources on
 * the injected IO dispatcher. The scan step later writes the found network and serial number
 * through updateBridgeSetupInfo, and the lock choice arrives through onLockSelected. Every write
 * replaces the whole ViewState with a copy through update, so concurrent writers do not lose each
 * other's fields.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.Error
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * What the steps of the reskinned bridge setup share: the bridge named by the launch intent (its serial number or
 * universal device id), its type and picture, the lock it is for, and the bridge's network once the scan found it.
 */
@HiltViewModel
class BridgeSetupReskinnedViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** [initialized] once the bridge's resources were asked for and answered; [error] when they could not be had. */
    data class ViewState(
        val initialized: Boolean = false,
        val serialNumber: String? = null,
        val universalDeviceId: String? = null,
        val lockId: String? = null,
        val bridgeType: BridgeType? = null,
        val imageUrl: String? = null,
        val ssid: String? = null,
        val bssid: String? = null,
        val getHelpUrl: String = "",
        val error: Error? = null,
        val quitSetupType: QuitConfirmationAlertDialog.Type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration,
    )

    /**
     * Read under the keys "serialNum", "udId" and the lock extras key; any of them may be absent
     * and then stays null. The get-help URL is built once, here.
     */
    private val mutableViewState = MutableStateFlow(
        ViewState(
            serialNumber = savedStateHandle.get<String>("serialNum"),
            universalDeviceId = savedStateHandle.get<String>("udId"),
            lockId = savedStateHandle.get<String>("com.brabefen.lock_extras_key"),
            getHelpUrl = brandedUrlCreator.getBrandedUri(Urls.CONNECT_TROUBLESHOOTING).toString(),
        )
    )
    val viewState: StateFlow<ViewState> = mutableViewState.asStateFlow()

    init {
        getDeviceResource()
    }

    /** Asks the cloud for the bridge's resources (its picture) by serial number, else by universal device id. */
    fun getDeviceResource() {
        // The snapshot is taken before launching, so the lookup uses the serial number and id as
        // they were when called.
        val state = mutableViewState.value
        // Resetting these lets a retry show loading again and drop the previous error.
        mutableViewState.update { it.copy(initialized = false, error = null) }
        viewModelScope.launch(dispatcher) {
            // A non-blank serial number wins; otherwise the universal device id is used, even when
            // it is null.
            val result = if (!state.serialNumber.isNullOrBlank()) {
                deviceResourceRepository.getDeviceResourcesCoroutine(null, state.serialNumber, null)
            } else {
                deviceResourceRepository.getDeviceResourcesCoroutine(state.universalDeviceId, null, null)
            }
            // The bridge type is derived locally in the same order, not from the cloud answer, so
            // it is set even when the request fails.
            val bridgeType = if (!state.serialNumber.isNullOrBlank()) {
                BridgeType.fromSerialNumber(state.serialNumber)
            } else {
                BridgeType.fromUniversalDeviceId(state.universalDeviceId)
            }
            when (result) {
                is AuResult.Success -> mutableViewState.update {
                    it.copy(
                        initialized = true,
                        bridgeType = bridgeType,
                        imageUrl = result.value.mainImageUrls?.productImage,
                    )
                }
                is AuResult.Failure -> {
                    // An IOException becomes NetworkError and any other failure becomes
                    // ServerError. initialized turns true either way, so the screen stops waiting;
                    // imageUrl keeps its earlier value.
                    logger.error("Could not get the bridge's resources", result.error)
                    mutableViewState.update {
                        it.copy(
                            initialized = true,
                            bridgeType = bridgeType,
                            error = if (result.error is IOException) Error.NetworkError else Error.ServerError,
                        )
                    }
                }
            }
        }
    }

    /** The bridge the scan found: its access point and serial number. */
    fun updateBridgeSetupInfo(ssid: String?, bssid: String?, serialNumber: String?) {
        // A null serial number keeps the one already known, while ssid and bssid are overwritten
        // even with null.
        mutableViewState.update { it.copy(ssid = ssid, bssid = bssid, serialNumber = serialNumber ?: it.serialNumber) }
    }

    fun onLockSelected(lockId: String?) {
        mutableViewState.update { it.copy(lockId = lockId) }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupReskinnedViewModel::class.java.simpleName)
    }
}
