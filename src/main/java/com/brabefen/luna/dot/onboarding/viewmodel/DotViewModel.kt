package com.brabefen.luna.dot.onboarding.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Pairs a Dot with the lock [lockId]: once the Dot has a name the pairing screen accepts one tap,
 * and the tapped Dot is paired with the lock in the cloud under that name, and with the stored lock.
 */
@HiltViewModel(assistedFactory = DotViewModelFactory::class)
open class DotViewModel @AssistedInject constructor(
    @Assisted protected val lockId: String,
    protected val api: BrabeFenAPI,
    private val deviceResourceRepository: DeviceResourceRepository,
) : ViewModel() {

    /** Where the pairing screen stands. */
    sealed class DotPairingViewState {
        /** Taps are not taken (no name given yet, or the screen was left). */
        data object IgnoringNfcTap : DotPairingViewState()

        data class AcceptingNfcTap(val dotName: String) : DotPairingViewState()

        data class ReadyForBackendPairing(val dotName: String, val dotContent: DotContent) : DotPairingViewState()

        data class PairingSuccess(val dotName: String) : DotPairingViewState()

        /** The tapped Dot is paired with another lock. */
        data object LockAlreadyPairedError : DotPairingViewState()

        data class PairingError(val dotName: String) : DotPairingViewState()
    }

    private val mutableProductImageUrl = MutableStateFlow("")
    val productImageUrl: StateFlow<String> = mutableProductImageUrl.asStateFlow()

    private val mutableDotPairingViewState = MutableStateFlow<DotPairingViewState>(DotPairingViewState.IgnoringNfcTap)
    val dotPairingViewState: StateFlow<DotPairingViewState> = mutableDotPairingViewState.asStateFlow()

    /** Loads the Dot's product image; without one the screens show none. */
    fun getDeviceResources() {
        viewModelScope.launch {
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(UniversalDeviceId.DOT.value, null, null)
            if (result is AuResult.Success) {
                mutableProductImageUrl.value = result.value.mainImageUrls?.productImage.orEmpty()
            }
        }
    }

    fun preparePairingScreenViewStateForUserInput(dotName: String) {
        mutableDotPairingViewState.value = DotPairingViewState.AcceptingNfcTap(dotName)
    }

    fun resetPairingScreenViewState() {
        mutableDotPairingViewState.value = DotPairingViewState.IgnoringNfcTap
    }

    /** A tapped tag: a Dot is paired when the screen is waiting for a tap; anything else is ignored. */
    fun processTapPendingIntent(dotContent: DotContent?) {
        val accepting = mutableDotPairingViewState.value as? DotPairingViewState.AcceptingNfcTap ?: return
        if (dotContent == null) {
            LOG.info("[YaleDot.DotViewModel] The tapped tag is not a Dot")
            return
        }
        val dotName = accepting.dotName
        mutableDotPairingViewState.value = DotPairingViewState.ReadyForBackendPairing(dotName, dotContent)
        val body = JsonObject().apply {
            addProperty("name", dotName)
            addProperty("serialNumber", dotContent.dotSerialNumber)
        }
        viewModelScope.launch {
            mutableDotPairingViewState.value = runCatching { api.putLockDot(lockId, dotContent.dotId, body) }.fold(
                onSuccess = { response ->
                    when {
                        response.isSuccessful -> {
                            // The stored lock knows the Dot at once, so its next tap finds the lock before the next sync.
                            with(Injector.appEntryPoint.lockRepository()) {
                                lockFromDB(lockId)?.let { it.addAssociatedDot(dotContent.dotId); writeToDBAsync(it) }
                            }
                            DotPairingViewState.PairingSuccess(dotName)
                        }
                        response.code() == HttpURLConnection.HTTP_CONFLICT -> DotPairingViewState.LockAlreadyPairedError
                        else -> DotPairingViewState.PairingError(dotName)
                    }
                },
                onFailure = { error ->
                    LOG.error("[YaleDot.DotViewModel] Pairing the Dot failed", error)
                    DotPairingViewState.PairingError(dotName)
                }
            )
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DotViewModel::class.java)
    }
}
