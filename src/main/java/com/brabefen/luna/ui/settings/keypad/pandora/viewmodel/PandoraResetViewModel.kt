package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.AuResult as RestResult
import com.quabevan.network.BrabeFenRESTClient
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Resets the fingerprint keypad [serialNumber] on the lock [lockId] out of its pairing: the lock's keypad is read and
 * the code that resets it fetched ([resetCode], shown to be entered on the keypad); once the user is done, the keypad
 * is taken off the lock in the cloud. A failure's tag names what failed, as the reset screen reads it.
 */
@HiltViewModel(assistedFactory = PandoraResetViewModelFactory::class)
class PandoraResetViewModel @AssistedInject constructor(
    @Assisted("lockId") private val lockId: String,
    @Assisted("serialNumber") private val serialNumber: String,
    private val lockRepository: LockRepository,
    private val keypadRepository: KeypadRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val restClient: BrabeFenRESTClient,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** Open, not sealed: each page handles only the states it shows. */
    abstract class ViewState {
        data class GetDeviceResource(val productImageUrl: String) : ViewState()
        data class GetHelpIntent(val intent: Intent) : ViewState()
        object ShowResetCodeScreen : ViewState()
        object FactoryResetComplete : ViewState()
    }

    private val mutableViewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Processing.forInitialization())
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()

    /** The code to enter on the keypad, once fetched. */
    var resetCode: String = ""
        private set

    private var keypad: Keypad? = null

    /** While a reset runs, its screens follow its state, so [reset] leaves it. */
    private var resetting = false

    /**
     * The step [resetKeypad] or [completeReset] began, run by [runPendingStep] once the progress page shows: run at
     * once, its result could replace the step's start before the page that opens the progress page saw it.
     */
    private var pendingStep: Job? = null

    fun getResources() {
        viewModelScope.launch(dispatcher) {
            val url = deviceResourceRepository.getDeviceResourcesCoroutine(null, serialNumber, null)
                .valueOrNull()?.mainImageUrls?.productImage ?: return@launch
            mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.GetDeviceResource(url))
        }
    }

    /** Clears the last result, unless a reset runs. */
    fun reset() {
        if (!resetting) mutableViewState.value = ViewModelResult.Processing.forInitialization()
    }

    /** Reads the lock's keypad and fetches its reset code. */
    fun resetKeypad() {
        resetting = true
        mutableViewState.value = ViewModelResult.Processing.forEvent(START_FACTORY_RESET)
        pendingStep = viewModelScope.launch(dispatcher, CoroutineStart.LAZY) {
            val lock = when (val read = runCatching { lockRepository.getLockInfo(lockId) }.getOrNull()) {
                null -> return@launch fail("Lock $lockId not found", ERROR_LOCK_NOT_FOUND)
                is AuResult.Failure -> return@launch fail("Lock $lockId not reached", ERROR_NETWORK_CONNECTION)
                is AuResult.Success -> read.value
            }
            val keypad = lock.keypad ?: return@launch fail("No keypad on lock $lockId", ERROR_KEYPAD_CONNECTION)
            this@PandoraResetViewModel.keypad = keypad
            when (val code = keypadRepository.getResetCode(keypad, true)) {
                is AuResult.Success -> {
                    resetCode = code.value.resetCode
                    mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.ShowResetCodeScreen)
                }
                is AuResult.Failure -> fail("No reset code for keypad ${keypad.id}", ERROR_API_RESPONSE)
            }
        }
    }

    /** The code is entered on the keypad: the keypad is taken off the lock. */
    fun completeReset() {
        val keypadId = keypad?.id ?: return
        mutableViewState.value = ViewModelResult.Processing.forEvent(FINISH_FACTORY_RESET)
        pendingStep = viewModelScope.launch(dispatcher, CoroutineStart.LAZY) {
            when (restClient.deleteKeypad(keypadId)) {
                is RestResult.Success -> {
                    resetting = false
                    mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.FactoryResetComplete)
                }
                is RestResult.Failure -> fail("Keypad $keypadId not removed", ERROR_API_RESPONSE)
            }
        }
    }

    /** Runs the step begun, once the progress page shows. */
    fun runPendingStep() {
        pendingStep?.start()
        pendingStep = null
    }

    fun getHelpIntent() {
        mutableViewState.value =
            ViewModelResult.Success.forEvent(ViewState.GetHelpIntent(brandedUrlCreator.getBrandedIntent(Urls.KEYPAD_TROUBLESHOOTING)))
    }

    private fun fail(message: String, tag: String) {
        resetting = false
        mutableViewState.value = ViewModelResult.Failure.forEvent(message, 0, tag)
    }

    companion object {
        const val START_FACTORY_RESET = "start_factory_reset"
        const val FINISH_FACTORY_RESET = "finish_factory_reset"
        const val ERROR_LOCK_NOT_FOUND = "error_lock_not_found"
        const val ERROR_NETWORK_CONNECTION = "error_network_connection"
        const val ERROR_KEYPAD_CONNECTION = "error_keypad_connection"
        const val ERROR_API_RESPONSE = "error_api_response"
    }
}
