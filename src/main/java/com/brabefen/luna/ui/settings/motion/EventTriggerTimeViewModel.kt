/*
 * Loads a lock's motion event trigger time and lets the user change it. The lock id comes from
 * saved state. Each id or retry loads the lock record and its policy, and the screen state then
 * follows two mutable flows, the selected status and the save progress, combined into a Normal
 * state. A new selection is shown at once and sent to the device through the video streaming
 * repository. On success it is written to the stored policy in the background, and on any failure
 * the previous selection is restored. onSelectedChanged reads the lock cached by the load, so it
 * can only succeed after a load has set it.
 */
package com.brabefen.luna.ui.settings.motion

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.videostreaming.AppControlRequest
import com.brabefen.luna.ui.videostreaming.XmVideoStreamingRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class EventTriggerTimeViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val videoStreamingRepository: XmVideoStreamingRepository,
) : ViewModel() {

    /**
     * Read-only view of the screen state. It starts as Loading, and the upstream runs only while
     * something collects it.
     */
    val uiState: StateFlow<EventTriggerTimeUiState> get() = _uiState

    /**
     * Each emission restarts loading. Because there is no replay, an emit made while nothing
     * collects is dropped.
     */
    private val retryRequests = MutableSharedFlow<Unit>()
    private val _uiState: StateFlow<EventTriggerTimeUiState> = retryRequests
        .onStart { emit(Unit) }
        .flatMapLatest {
            // A null id is filtered out, so the state stays Loading until the key is set.
            savedStateHandle.getStateFlow<String?>("com.brabefen.lock_extras_key", null).filterNotNull()
        }
        .transformLatest { lockId ->
            emit(EventTriggerTimeUiState.Loading)
            // Cached so a later selection can reach the device. A failed policy fetch still leaves
            // it set.
            val lockFromDB = lockRepository.lockFromDB(lockId)
            lock = lockFromDB
            when (val response = lockPolicyRepository.getLockPolicy(lockId)) {
                is AuResult.Failure -> emit(EventTriggerTimeUiState.LoadFailed)
                is AuResult.Success -> {
                    // A policy without a trigger time counts as a failed load, the same as a
                    // request failure.
                    when (val time = response.value.motionDetectionEventTriggerTime) {
                        null -> emit(EventTriggerTimeUiState.LoadFailed)

                        else -> {
                            // The sentinel -1 means off, and any other value is seconds; for
                            // example, 15 becomes On(15).
                            val eventsStatus = if (time.toInt() == -1) {
                                EventTriggerStatus.Off
                            } else {
                                EventTriggerStatus.On(timeSeconds = time.toInt())
                            }
                            // Seeds the selection with the loaded value before combining, so the
                            // first Normal state shows it rather than the default.
                            eventTriggerStatusFlow.value = eventsStatus
                            // Emits a new Normal state whenever the selection or the save state
                            // changes. The StateFlows never complete, so this stays active until
                            // the next id or retry cancels it.
                            emitAll(
                                combine(
                                    eventTriggerStatusFlow,
                                    saveStateFlow,
                                    EventTriggerTimeUiState::Normal
                                )
                            )
                        }
                    }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), EventTriggerTimeUiState.Loading)

    private var lock: Lock? = null
    private val saveStateFlow =
        MutableStateFlow<EventTriggerTimeUiState.Normal.SaveState>(EventTriggerTimeUiState.Normal.SaveState.None)

    /**
     * Before any load, the default is the second list entry, On(10).
     */
    private val eventTriggerStatusFlow =
        MutableStateFlow<EventTriggerStatus>(EVENT_TRIGGER_TIME_LIST[1])

    fun onRetry() {
        viewModelScope.launch {
            retryRequests.emit(Unit)
        }
    }

    /**
     * Returns only the save state to None and keeps the current selection.
     */
    fun onSaved() {
        saveStateFlow.value = EventTriggerTimeUiState.Normal.SaveState.None
    }

    fun onSelectedChanged(eventTriggerStatus: EventTriggerStatus): Job = viewModelScope.launch {
        // Kept so the optimistic update below can be rolled back if the save throws.
        val prev = eventTriggerStatusFlow.value
        eventTriggerStatusFlow.value = eventTriggerStatus
        saveStateFlow.value = EventTriggerTimeUiState.Normal.SaveState.Saving
        try {
            // A missing lock, device, P2P info or serial number throws here and ends in the Failed
            // path below.
            val currentLock = checkNotNull(lock)
            val remoteDevice = checkNotNull(currentLock.remoteDevice)
            val p2pInfo = checkNotNull(currentLock.p2PInfoResponse)
            val serialNumber = checkNotNull(remoteDevice.serialNumber)
            // Off is sent as -1, the same value the load reads back as Off.
            val number = when (eventTriggerStatus) {
                is EventTriggerStatus.Off -> {
                    EVENT_TRIGGER_OFF_VALUE                }

                is EventTriggerStatus.On -> {
                    eventTriggerStatus.timeSeconds
                }
            }
            val isEnable = when (eventTriggerStatus) {
                is EventTriggerStatus.On -> true
                is EventTriggerStatus.Off -> false
            }

            // The linger field is sent as 5 * 60 = 300.
            val result = videoStreamingRepository.setLingerParam(
                requestParams = AppControlRequest.Linger(
                    deviceSn = serialNumber,
                    productId = p2pInfo.info.productId,
                    wakeKey = p2pInfo.info.wakeKey,
                    optionType = 80,
                    isEnable = isEnable,
                    motionDetectionEventTriggerTime = number,
                    linger = 5 * 60
                )
            )
            when (result) {
                // A null or false reply is turned into an exception so it shares the rollback
                // path.
                null, false -> error("Set event trigger time failed")
                else -> {
                    // The stored policy is updated once the device setting succeeds
                    launch {
                        // Runs as a child coroutine, so Success is set without waiting for the
                        // policy update to finish.
                        lockPolicyRepository.updateLockPolicyAsync(
                            lockId = currentLock.id,
                            keyValuePairs = arrayOf(
                                "motionDetectionEventTriggerTime" to number
                            )
                        )
                    }
                    saveStateFlow.value = EventTriggerTimeUiState.Normal.SaveState.Success
                }
            }
        } catch (e: Throwable) {
            LOGGER.error("set event trigger time failed", e)
            // Restores the selection shown before the attempt, for example going back from Off to
            // On(10).
            eventTriggerStatusFlow.value = prev
            saveStateFlow.value = EventTriggerTimeUiState.Normal.SaveState.Failed
        }

    }

    companion object {
        private val LOGGER: Logger =
            LoggerFactory.getLogger(EventTriggerTimeViewModel::class.simpleName)

        /**
         * The selectable options in list order. Index 1 is the default selection.
         */
        val EVENT_TRIGGER_TIME_LIST = listOf(
            EventTriggerStatus.On(5),
            EventTriggerStatus.On(10),
            EventTriggerStatus.On(15),
            EventTriggerStatus.Off,
        )
        /**
         * Also the value that a loaded policy uses to mean off.
         */
        const val EVENT_TRIGGER_OFF_VALUE = -1
    }

}
