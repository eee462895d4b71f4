/*
 * Reads the lock through LockRepository and takes its keypad, then fetches the keypad's settings
 * from the API. The lock details and every settings answer are merged into cachedSettings, which
 * holds everything the screen shows. viewState carries only the latest step, result or event. The
 * three setters share update(), which sends a KeypadSettings with a single field set. It merges
 * the cloud's answer into the cache and emits a ViewState built from the cache. The setters need
 * the keypad that the constructor's load stores, so they fail until that load has succeeded.
 */
package com.brabefen.luna.ui.settings.keypad.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.ResOrString
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.keypad.model.KeypadSettings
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The settings of the keypad on the lock [deviceAddress] (the lock's id): read from the cloud as soon as it is made,
 * and each switch sent there. A failure's code names what failed: [ERROR_NO_LOCK] the lock and its keypad could not be
 * read, [ERROR_NO_SETTINGS] the keypad's settings could not; [ERROR_KEYPAD_UNLOCK], [ERROR_ONE_TOUCH_LOCK] and
 * [ERROR_POWER_SAVING] the change of that setting was refused.
 */
@HiltViewModel(assistedFactory = MercurySettingsViewModelFactory::class)
class MercurySettingsViewModel @AssistedInject constructor(
    @Assisted private val deviceAddress: String,
    private val lockRepository: LockRepository,
    private val api: BrabeFenAPIClientWrapper,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Each one-switch state carries the cached value after the cloud's answer is merged, not the
     * value requested; if the answer leaves that field null, the previous cached value is emitted.
     */
    sealed class ViewState {
        /** The keypad's help page, to be opened. */
        data class TroubleshootingIntent(val intent: Intent) : ViewState()
        /**
         * Emitted after the first read (as initialization) and after setKeypadUnlock (as an
         * event).
         */
        data class EnabledKeypad(val enabled: Boolean) : ViewState()
        data class EnabledOneTouchLock(val enabled: Boolean) : ViewState()
        data class EnabledPowerSavingMode(val enabled: Boolean) : ViewState()

        /** The lock and its keypad are read; the keypad's settings are being read. */
        data class KeypadSettingsViewModelData(val keypadId: String) : ViewState()

        /** What the screen shows of the keypad. */
        data class KeypadSettingsViewData(
            val enabledKeypad: Boolean = false,
            val enabledOneTouchLock: Boolean = false,
            val enabledPowerSavingMode: Boolean = false,
            val serialNumber: String = "",
            val firmwareVersion: String = "",
            val batteryLevel: ResOrString = ResOrString(""),
            val lockName: String = "",
        )
    }

    /**
     * A StateFlow keeps only its latest value, so a slow collector may miss
     * KeypadSettingsViewModelData when EnabledKeypad follows it quickly.
     */
    private val mutableViewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Processing.forInitialization())
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()

    /**
     * Starts with every switch off and empty texts; the lock fields and switches are filled in
     * separately, so the two reads can leave it half filled.
     */
    private val mutableCachedSettings = MutableStateFlow(ViewState.KeypadSettingsViewData())
    val cachedSettings: StateFlow<ViewState.KeypadSettingsViewData> = mutableCachedSettings.asStateFlow()

    /**
     * Set only by a successful read and never cleared; update() takes its id from here.
     */
    private var keypad: Keypad? = null

    init {
        // The load starts on construction, so a setter called before it completes sees no keypad.
        getSetting()
    }

    /** Reads the lock's keypad and its settings again. */
    fun getSetting() {
        // A re-read does not clear keypad, so after a failed re-read the setters still use the
        // keypad from the earlier read.
        mutableViewState.value = ViewModelResult.Processing.forInitialization()
        viewModelScope.launch(dispatcher) {
            // A lock the cloud refuses (not the user's, or nobody's) is answered with an HTTP error.
            val lock = runCatching { lockRepository.getLockInfo(deviceAddress) }.getOrNull()?.valueOrNull()
            // A thrown exception, an unread lock and a lock without a keypad all end here as null
            // and give the same ERROR_NO_LOCK.
            val keypad = lock?.keypad
            if (keypad == null) {
                mutableViewState.value = ViewModelResult.Failure.forInitialization("No keypad on lock $deviceAddress", ERROR_NO_LOCK)
                return@launch
            }
            this@MercurySettingsViewModel.keypad = keypad
            // Only the lock fields are replaced; the switches keep their earlier values until the
            // settings answer is merged.
            mutableCachedSettings.update {
                it.copy(
                    serialNumber = keypad.serial.orEmpty(),
                    firmwareVersion = keypad.currentFirmwareVersion.orEmpty(),
                    batteryLevel = ResOrString(keypad.battery.orEmpty()),
                    lockName = lock.name.orEmpty(),
                )
            }
            // Intermediate success while the settings are fetched; the lock fields are already in
            // cachedSettings.
            mutableViewState.value = ViewModelResult.Success.forInitialization(ViewState.KeypadSettingsViewModelData(keypad.id))
            // On failure the lock details stay cached and only the switches remain unread.
            when (val settings = api.getKeypadSettings(keypad.id)) {
                is AuResult.Success -> {
                    show(settings.value)
                    // Only the unlock switch is emitted; the other two switches reach the screen
                    // only through cachedSettings.
                    mutableViewState.value = ViewModelResult.Success.forInitialization(
                        ViewState.EnabledKeypad(mutableCachedSettings.value.enabledKeypad)
                    )
                }
                is AuResult.Failure -> mutableViewState.value =
                    ViewModelResult.Failure.forInitialization("Keypad settings not read", ERROR_NO_SETTINGS)
            }
        }
    }

    /**
     * Each setter sends only its own field in KeypadSettings and names its own error code and
     * resulting state.
     */
    fun setKeypadUnlock(enabled: Boolean) =
        update(KeypadSettings(enableKeypadUnlock = enabled), ERROR_KEYPAD_UNLOCK) { ViewState.EnabledKeypad(it.enabledKeypad) }

    fun setKeypadOneTouchLock(enabled: Boolean) =
        update(KeypadSettings(enableOneTouchLock = enabled), ERROR_ONE_TOUCH_LOCK) { ViewState.EnabledOneTouchLock(it.enabledOneTouchLock) }

    fun setKeypadPowerSavingMode(enabled: Boolean) =
        update(KeypadSettings(powerSavingMode = enabled), ERROR_POWER_SAVING) { ViewState.EnabledPowerSavingMode(it.enabledPowerSavingMode) }

    /**
     * The intent is delivered through viewState, replacing whatever state was there, for the
     * screen to open.
     */
    fun getTroubleshootingIntent() {
        mutableViewState.value =
            ViewModelResult.Success.forEvent(ViewState.TroubleshootingIntent(brandedUrlCreator.getBrandedIntent(Urls.KEYPAD_TROUBLESHOOTING)))
    }

    /**
     * The shared path of the three setters: it checks the precondition, sends the request, merges
     * the answer and maps the cache to the state that done builds.
     */
    private fun update(change: KeypadSettings, errorCode: Int, done: (ViewState.KeypadSettingsViewData) -> ViewState) {
        val keypadId = keypad?.id
        // Before the first read succeeds, this fails at once with ERROR_NO_LOCK and makes no
        // request.
        if (keypadId == null) {
            mutableViewState.value = ViewModelResult.Failure.forEvent("No keypad read yet", ERROR_NO_LOCK)
            return
        }
        // Calls are not serialised: two quick toggles launch two requests, and the cache ends with
        // whichever answer is merged last.
        mutableViewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            when (val answer = api.updateKeypadSettings(keypadId, change)) {
                is AuResult.Success -> {
                    // The answer, not the change sent, is what updates the cache.
                    show(answer.value)
                    mutableViewState.value = ViewModelResult.Success.forEvent(done(mutableCachedSettings.value))
                }
                is AuResult.Failure -> mutableViewState.value = ViewModelResult.Failure.forEvent("Keypad setting refused", errorCode)
            }
        }
    }

    /**
     * A null field in the answer keeps the cached value. For example, with all switches off, an
     * answer of enableOneTouchLock=true and the rest null turns on only the one-touch switch.
     */
    private fun show(settings: KeypadSettings) = mutableCachedSettings.update {
        it.copy(
            enabledKeypad = settings.enableKeypadUnlock ?: it.enabledKeypad,
            enabledOneTouchLock = settings.enableOneTouchLock ?: it.enabledOneTouchLock,
            enabledPowerSavingMode = settings.powerSavingMode ?: it.enabledPowerSavingMode,
        )
    }

    /**
     * 0 and 1 come from reading and 2–4 each from one setter; ERROR_NO_LOCK is also used when a
     * setter runs before the keypad is read.
     */
    companion object {
        const val ERROR_NO_LOCK = 0
        const val ERROR_NO_SETTINGS = 1
        const val ERROR_KEYPAD_UNLOCK = 2
        const val ERROR_ONE_TOUCH_LOCK = 3
        const val ERROR_POWER_SAVING = 4
    }
}
