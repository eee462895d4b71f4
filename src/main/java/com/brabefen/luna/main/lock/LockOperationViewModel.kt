/*
 * Loads one lock by an id read from saved state, publishes it as UI state and emits one-shot UI
 * events for a missing lock, a tapped dot or disabled auto unlock. Each public method launches a
 * coroutine on the injected worker dispatcher. State goes out through a StateFlow and events
 * through a channel exposed as a flow. uiState holds no lock until fetchLockInfo has succeeded.
 */
package com.brabefen.luna.main.lock

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.autounlock.AuAux
import com.brabefen.luna.brandproxy.RemoteConfigDelegate
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@HiltViewModel
class LockOperationViewModel @Inject constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
    @IODispatcher private val workerDispatcher: CoroutineDispatcher,
    private val lockRepository: LockRepository,
    private val remoteConfig: RemoteConfigDelegate
) : AndroidViewModel(application) {

    companion object {
        private val logger = LoggerFactory.getLogger(LockOperationViewModel::class.java)
        private fun extractLockId(savedStateHandle: SavedStateHandle): String {
            // A missing key gives an empty id instead of null, so lookups still run and end in
            // LockNotExist if nothing matches.
            return savedStateHandle.get<String>("com.brabefen.lock_extras_key") ?: ""
        }
    }

    /**
     * Read only on first use, so the saved state is consulted once per view model.
     */
    private val lockId by lazy { extractLockId(savedStateHandle) }

    data class UiState(
        val title: String? = null,
        val lock: Lock? = null
    )

    sealed class UiEvent {
        data object LockNotExist : UiEvent()

        data class DotTapped(val dotContent: DotContent) : UiEvent()

        data class AutoUnlockDisabled(
            val title: String,
            val content: String,
            val shouldRecordTime: Boolean
        ) : UiEvent()
    }

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Unbuffered, so each send suspends until a collector takes the event, and each event reaches
     * only one collector.
     */
    private val uiEventChannel = Channel<UiEvent>()
    val uiEvent = uiEventChannel.receiveAsFlow()

    fun fetchLockInfo() {
        viewModelScope.launch(workerDispatcher) {
            val lock = lockRepository.lockFromDB(lockId)
            if (lock != null) {
                // The title is copied from the lock's name, so both fields change together in one
                // atomic update.
                mutableUiState.update { uiState ->
                    uiState.copy(title = lock.name, lock = lock)
                }
            } else {
                logger.error("Failed to load lock info")
                uiEventChannel.send(UiEvent.LockNotExist)
            }
        }
    }

    fun checkAutoUnlockDisabled() {
        viewModelScope.launch(workerDispatcher) {
            val context = getApplication<Application>()
            val disableReason = AuAux.getAutoDisabledReason(context)
            // A null reason, or a null title or content, ends the call without any event or log.
            if (disableReason != null) {
                val title = AuAux.isAutoDisabledTitle(context)
                val content = AuAux.isAutoDisabled(context)
                if (title != null && content != null) {
                    /**
                     * 如果disableReason是STOP_APP_BY_USER_REQUESTED,最小时间间隔弹框
                     * 其他则每次弹框
                     */
                    val isStopApp = disableReason == "STOP_APP_BY_USER_REQUESTED"
                    if (isStopApp) {
                        val interval = Prefs.getInterruptionAutoUnlockPromptTimestamp()
                        val currentTime = System.currentTimeMillis()
                        // The stored value is the last prompt time, not an interval. With a stored
                        // 1,000,000, a current time of 1,000,500 and a configured interval of 600,
                        // the 500 elapsed is not greater than 600, so no event is sent.
                        if (currentTime - interval > remoteConfig.getInterruptionAutoUnlockPromptInterval())
                            // shouldRecordTime asks the collector to store the prompt time,
                            // because this class reads the timestamp but never writes it.
                            uiEventChannel.send(
                                UiEvent.AutoUnlockDisabled(
                                    title = title,
                                    content = content,
                                    shouldRecordTime = true
                                )
                            )
                        else
                            logger.debug("Interval time has not come yet, ignore")

                    } else {
                        // Other reasons are never throttled and send no time to record.
                        uiEventChannel.send(
                            UiEvent.AutoUnlockDisabled(
                                title = title,
                                content = content,
                                shouldRecordTime = false
                            )
                        )

                    }
                }
            }
        }
    }

    fun notifyDotTapped(dotContent: DotContent) {
        viewModelScope.launch(workerDispatcher) {
            // Launched so a caller on the main thread does not suspend while the channel waits for
            // a collector.
            uiEventChannel.send(UiEvent.DotTapped(dotContent))
        }
    }
}
