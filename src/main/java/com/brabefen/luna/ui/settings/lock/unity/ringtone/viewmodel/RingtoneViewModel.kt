/*
 * Backs a lock's ringtone and ringtone-volume settings screen. On creation it loads the lock from
 * the repository and fills both option lists from its capabilities. It then opens the BLE
 * connection and reads the current unity settings to mark the selected entries, and emits a
 * one-shot effect when loading ends. Each setter runs a per-setting state machine: Idle, then
 * Loading, then Success or Failure after sending one unity parameter. A new change is accepted
 * only after the matching reset method returns the state to Idle. Every state change goes through
 * applyStateWithDelay, which uses per-setting timestamps to keep Loading visible for at least 500
 * ms.
 */
package com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel
import com.brabefen.luna.model.capability.response.SupportedRingtoneVolumeModel
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState.Failure
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState.Idle
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState.Loading
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState.Success
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.EnumSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * lockId and lockConnection come from the assisted factory, so each screen instance gets its own.
 * All coroutine work runs in viewModelScope on the injected IO dispatcher.
 */
@HiltViewModel(assistedFactory = RingtoneViewModelFactory::class)
class RingtoneViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    private val lockRepository: LockRepository,
    @Assisted private val lockConnection: ManagedLockConnection,
    @IODispatcher private val workerDispatcher: CoroutineDispatcher
) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(RingtoneViewModel::class.java.simpleName)
    }

    /**
     * Assigned once in init after a successful repository lookup, and read by every later BLE
     * call.
     */
    private lateinit var lock: Lock
    /**
     * Epoch milliseconds when the volume setting last entered Loading. At 0, any later state
     * passes the 500 ms check at once, because currentTime minus 0 is far above 500.
     */
    private var volumeLoadingTime: Long = 0
    private var ringtoneLoadingTime: Long = 0

    private val _volumeUiState: MutableStateFlow<RingtoneVolumeUiState> =
        MutableStateFlow(RingtoneVolumeUiState())
    val volumeUiState: StateFlow<RingtoneVolumeUiState> = _volumeUiState.asStateFlow()

    private val _ringtoneUiState: MutableStateFlow<RingtoneUiState> =
        MutableStateFlow(RingtoneUiState())
    val ringtoneUiState: StateFlow<RingtoneUiState> = _ringtoneUiState.asStateFlow()

    /**
     * A shared flow with no replay, so only collectors active at the moment of emit receive an
     * effect.
     */
    private val _loadingEffect = MutableSharedFlow<Effect>()
    val loadingEffect: SharedFlow<Effect> = _loadingEffect.asSharedFlow()


    init {
        viewModelScope.launch(workerDispatcher) {
            // If the lookup returns null, InitFailed is emitted and the rest of init is skipped,
            // leaving both lists empty and no selection.
            lock = lockRepository.lockFromDB(lockId)?: run {
                logger.error("Lock for lock id $lockId could not be found")
                _loadingEffect.emit(Effect.InitFailed)
                return@launch
            }

            // The lists are filled before connecting, so the options are present even when the BLE
            // connection or the read fails.
            _volumeUiState.update {
                it.copy(volumeList = lock.capabilities?.supportedRingtoneVolumes ?: listOf())
            }
            _ringtoneUiState.update {
                it.copy(ringtoneList = lock.capabilities?.supportedRingtones ?: listOf())
            }
            // All three outcomes (connect failure, read failure, read success) emit LoadingFinish;
            // only the success path sets the selected entries.
            when (val result = connectLock()) {
                is AuResult.Success -> {
                    when (val fetchedUnitySettings = fetchUnitySettings()) {
                        is AuResult.Success -> {
                            _volumeUiState.update {
                                it.copy(
                                    selectedVolume = it.volumeList.find {
                                        it.bleValue == fetchedUnitySettings.value.ringtoneVolumeBleValue
                                    }
                                )
                            }
                            _ringtoneUiState.update {
                                it.copy(
                                    selectedRingtone = it.ringtoneList.find {
                                        it.bleValue == fetchedUnitySettings.value.ringtoneBleValue
                                    }
                                )
                            }
                            // The flag is true only when the capabilities listed at least one
                            // ringtone volume.
                            _loadingEffect.emit(Effect.LoadingFinish(_volumeUiState.value.volumeList.isNotEmpty()))
                            return@launch
                        }
                        is AuResult.Failure -> {
                            logger.error("getting unity settings failed: ${fetchedUnitySettings.error}")
                            _loadingEffect.emit(Effect.LoadingFinish(_volumeUiState.value.volumeList.isNotEmpty()))
                            return@launch
                        }
                    }
                }
                is AuResult.Failure -> {
                    logger.error("Failed to connect to Bluetooth while getting unity settings: ${result.error}")
                    _loadingEffect.emit(Effect.LoadingFinish(_volumeUiState.value.volumeList.isNotEmpty()))
                }
            }
        }
    }

    /**
     * Passes the open result through unchanged; on failure the connection is closed before that
     * failure is returned to the caller.
     */
    private suspend fun connectLock(): AuResult<Lock> {
        val lockConnectResult = lockConnection.open(lock)
        when (lockConnectResult) {
            is AuResult.Success -> logger.info("lock connect success")
            is AuResult.Failure -> lockConnection.close()
        }
        return lockConnectResult
    }

    private suspend fun fetchUnitySettings(): AuResult<UnitySettings> {
        // Requests only the doorbell volume and ringtone parameters, whose values init reads back
        // as ringtoneVolumeBleValue and ringtoneBleValue.
        val params = EnumSet.of(
            UnityParameterIndex.DOORBELL_VOLUME,
            UnityParameterIndex.RINGTONE,
        )
        // Awaits the Rx result and turns any thrown error into a Failure, so callers only branch
        // on AuResult.
        return try {
            AuResult.Success(lock.getUnitySettings(params).await())
        } catch (e: Throwable) {
            logger.error("getting unity settings failed: $e")
            AuResult.Failure(e)
        }
    }

    private fun setVolumeLoadingTime(time: Long) {
        volumeLoadingTime = time
    }

    private fun applyVolumeState(changedState: SettingsUpdatedState) {
        _volumeUiState.update { it.copy(state = changedState) }
    }

    private fun setRingtoneLoadingTime(time: Long) {
        ringtoneLoadingTime = time
    }

    private fun applyRingtoneState(changedState: SettingsUpdatedState) {
        _ringtoneUiState.update { it.copy(state = changedState) }
    }

    /**
     * Shuts the connection down before the base cleanup, since this ViewModel owns the connection
     * handed to it.
     */
    override fun onCleared() {
        lockConnection.shutdownNow()
        super.onCleared()
    }

    /**
     * Launched on the worker dispatcher because returning to Idle may suspend for the remainder of
     * the 500 ms Loading window.
     */
    fun resetVolumeState() {
        viewModelScope.launch(workerDispatcher) {
            setVolumeState(SettingsUpdatedState.Idle)
        }
    }

    private suspend fun setVolumeState(state: SettingsUpdatedState) {
        applyStateWithDelay(state, volumeLoadingTime, ::setVolumeLoadingTime, ::applyVolumeState)
    }

    fun resetRingtoneState() {
        viewModelScope.launch(workerDispatcher) {
            setRingtoneState(SettingsUpdatedState.Idle)
        }
    }

    private suspend fun setRingtoneState(state: SettingsUpdatedState) {
        applyStateWithDelay(state, ringtoneLoadingTime, ::setRingtoneLoadingTime, ::applyRingtoneState)
    }

    /**
     * Apply the given loading state.
     * @param [targetState] the state to apply
     */
    private suspend fun applyStateWithDelay(
        targetState: SettingsUpdatedState,
        lastLoadingTime: Long,
        onLastLoadingTimeChanged: (Long)-> Unit,
        onStateChanged: (SettingsUpdatedState)-> Unit
    ) {
        // Example: Loading at 1000 stores 1000. Success arriving at 1200 is under 500 ms later, so
        // it waits 1000 + 500 - 1200 = 300 ms and is applied at 1500. Success arriving at 1700 is
        // applied at once.
        val currentTime = System.currentTimeMillis()
        // Keep the loading state visible for at least 500ms before applying the target state
        when (targetState) {
            // Loading itself is applied immediately; it only records the start time used by the
            // later states.
            Loading -> {
                onLastLoadingTimeChanged(currentTime)
            }
            Idle, Success, Failure -> {
                if (currentTime - lastLoadingTime < 500) {
                    delay(lastLoadingTime + 500 - currentTime)
                }
            }
        }
        onStateChanged(targetState)
    }

    /**
     * volume is matched against bleValue, both here and in the selection lookup.
     */
    fun setRingtoneVolume(volume: Int) {
        viewModelScope.launch(workerDispatcher) {
            val volumeState = _volumeUiState.value
            // Ignores the call while an update is running, while Success or Failure has not yet
            // been reset, or when the value is already selected.
            if (volumeState.state != Idle || volumeState.selectedVolume?.bleValue == volume) {
                return@launch
            }
            setVolumeState(Loading)
            // A connection is opened for every change; a failure here ends in Failure without
            // sending anything.
            when (val result = connectLock()) {
                is AuResult.Success -> {}
                is AuResult.Failure -> {
                    setVolumeState(Failure)
                    return@launch
                }
            }

            // Only DOORBELL_VOLUME is named in the parameter set sent below, together with this
            // volume value.
            val settings = UnitySettings().apply {
                this.setRingtoneVolume(volume)
            }
            try {
                lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.DOORBELL_VOLUME), settings).await()
            } catch (t: Throwable) {
                logger.error("setUnitySettings failed: $t")
                setVolumeState(Failure)
                return@launch
            }

            // The selection changes only after the lock acknowledges the write. If no list entry
            // has this bleValue, the selection becomes null.
            _volumeUiState.update { unitySettings ->
                unitySettings.copy(
                    selectedVolume = unitySettings.volumeList.find {
                        it.bleValue == volume
                    }
                )
            }
            setVolumeState(Success)
        }
    }

    /**
     * Follows the same guard, connect, send, select and state sequence as setRingtoneVolume, but
     * for the RINGTONE parameter; it also logs connect errors.
     */
    fun setRingtone(ringtone: Int) {
        viewModelScope.launch(workerDispatcher) {
            val ringtoneState = _ringtoneUiState.value
            if (ringtoneState.state != Idle || ringtoneState.selectedRingtone?.bleValue == ringtone) {
                return@launch
            }
            setRingtoneState(Loading)
            when (val result = connectLock()) {
                is AuResult.Success -> {}
                is AuResult.Failure -> {
                    logger.error("cannot connect via ble:${result.error}")
                    setRingtoneState(Failure)
                    return@launch
                }
            }

            val settings = UnitySettings().apply {
                this.setRingtone(ringtone)
            }
            try {
                lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.RINGTONE), settings).await()
            } catch (t: Throwable) {
                logger.error("set ringtone failed: $t")
                setRingtoneState(Failure)
                return@launch
            }

            _ringtoneUiState.update { unitySettings ->
                unitySettings.copy(
                    selectedRingtone = unitySettings.ringtoneList.find {
                        it.bleValue == ringtone
                    }
                )
            }
            setRingtoneState(Success)
        }
    }

    /**
     * Holds the volume options, the entry matching the lock's value, and the progress of the
     * latest change.
     */
    data class RingtoneVolumeUiState(
        val state: SettingsUpdatedState = Idle,
        val volumeList: List<SupportedRingtoneVolumeModel> = listOf(),
        val selectedVolume: SupportedRingtoneVolumeModel? = null
    )

    /**
     * Holds the ringtone options, the entry matching the lock's value, and the progress of the
     * latest change.
     */
    data class RingtoneUiState(
        val state: SettingsUpdatedState = Idle,
        val ringtoneList: List<SupportedRingtoneModel> = listOf(),
        val selectedRingtone: SupportedRingtoneModel? = null
    )

    /**
     * One-shot events for the screen: LoadingFinish ends the initial load, and InitFailed means
     * the lock was not found.
     */
    interface Effect {
        data class LoadingFinish(val supportedRingtoneVolumeSelect: Boolean): Effect
        object InitFailed: Effect
    }

    /**
     * A change cycles Idle, Loading, then Success or Failure, and returns to Idle only through the
     * reset methods.
     */
    enum class SettingsUpdatedState {
        Idle,
        Loading,
        Success,
        Failure
    }
}
