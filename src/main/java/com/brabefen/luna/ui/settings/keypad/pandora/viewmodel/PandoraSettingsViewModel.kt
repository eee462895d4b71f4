package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.keypad.model.KeypadSettings
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraSettingsState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The settings of the fingerprint keypad [serialNumber] on the lock [lockId], read from the cloud as soon as it is
 * made: the lock's keypad (details, battery), its settings and the keypad's resources. The keypad unlock switch is sent
 * there. A failure's code: [ERROR_NO_KEYPAD] the lock and its keypad could not be read, [ERROR_NO_SETTINGS] its
 * settings could not, [ERROR_KEYPAD_UNLOCK] the change was refused.
 */
@HiltViewModel(assistedFactory = PandoraSettingsViewModelFactory::class)
class PandoraSettingsViewModel @AssistedInject constructor(
    @Assisted("lockId") private val lockId: String,
    @Assisted("serialNumber") private val serialNumber: String,
    private val lockRepository: LockRepository,
    private val api: BrabeFenAPIClientWrapper,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableViewState = MutableStateFlow<ViewModelResult<PandoraSettingsState>>(ViewModelResult.Processing.forInitialization())
    val viewState: StateFlow<ViewModelResult<PandoraSettingsState>> = mutableViewState.asStateFlow()

    /** The keypad's resources (its image); none until read. */
    private val mutableResources = MutableStateFlow(SetupResourcesResponse())
    val resources: StateFlow<SetupResourcesResponse> = mutableResources.asStateFlow()

    /** The lock's keypad, once read. */
    var keypad: Keypad? = null
        private set

    private var state = PandoraSettingsState()

    init {
        getSettings()
    }

    fun getSettings() {
        mutableViewState.value = ViewModelResult.Processing.forInitialization()
        viewModelScope.launch(dispatcher) {
            api.getSetupResources(serialNumber).valueOrNull()?.let { mutableResources.value = it }
            // A lock the cloud refuses (not the user's, or nobody's) is answered with an HTTP error.
            val lock = runCatching { lockRepository.getLockInfo(lockId) }.getOrNull()?.valueOrNull()
            val keypad = lock?.keypad
            if (keypad == null) {
                mutableViewState.value = ViewModelResult.Failure.forInitialization("No keypad on lock $lockId", ERROR_NO_KEYPAD)
                return@launch
            }
            this@PandoraSettingsViewModel.keypad = keypad
            state = PandoraSettingsState(
                lockName = lock.name.orEmpty(),
                serialNumber = keypad.serial.orEmpty(),
                firmwareVersion = keypad.currentFirmwareVersion.orEmpty(),
                batteryLevel = keypad.battery.orEmpty(),
            )
            mutableViewState.value = when (val settings = api.getKeypadSettings(keypad.id)) {
                is AuResult.Success -> ViewModelResult.Success.forInitialization(show(settings.value))
                is AuResult.Failure -> ViewModelResult.Failure.forInitialization("Keypad settings not read", ERROR_NO_SETTINGS)
            }
        }
    }

    fun setKeypadUnlock(enabled: Boolean) {
        val keypadId = keypad?.id ?: return
        mutableViewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            mutableViewState.value = when (val answer = api.updateKeypadSettings(keypadId, KeypadSettings(enableKeypadUnlock = enabled))) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(show(answer.value))
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("Keypad setting refused", ERROR_KEYPAD_UNLOCK)
            }
        }
    }

    /** The keypad's help page. */
    fun getTroubleshootingIntent(): Intent = brandedUrlCreator.getBrandedIntent(Urls.KEYPAD_TROUBLESHOOTING)

    private fun show(settings: KeypadSettings): PandoraSettingsState =
        state.copy(keypadEnabled = settings.enableKeypadUnlock ?: state.keypadEnabled).also { state = it }

    companion object {
        const val ERROR_NO_KEYPAD = 0
        const val ERROR_NO_SETTINGS = 1
        const val ERROR_KEYPAD_UNLOCK = 2
    }
}
