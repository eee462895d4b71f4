package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.subscription.CloudStorageEvent
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.VideoStreamingCloudVideos
import com.brabefen.luna.settings.subscriptions.ui.SelectedDateState
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The cloud videos of a house: [lockId] is the house's lock that records them; [dates] the days with
 * videos and [selectTime] the day shown, whose [events] are listed. [noSubscribe]: the lock has no
 * active subscription; [subscribeTroubles]: the house has no lock that records videos.
 */
data class CloudVideoActivityUiState(
    val houseId: String = "",
    val lockId: String = "",
    val loading: Boolean = true,
    val serverError: Boolean = false,
    val noSubscribe: Boolean = false,
    val subscribeTroubles: Boolean = false,
    val dates: List<String> = emptyList(),
    val selectTime: String = "",
    val selectedDateState: SelectedDateState = SelectedDateState.Loading,
    val events: List<CloudStorageEvent> = emptyList(),
)

/**
 * Finds the house's lock that records videos (one that takes a subscription and has the video
 * module, as the activity feed's entrance does), checks its subscription and lists its videos day
 * by day. The subscription check stays in force: without an active subscription no video is asked for.
 */
@HiltViewModel
class CloudVideoActivityViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val houseId = savedStateHandle.toRoute<VideoStreamingCloudVideos>().houseId

    private val mutableUiState = MutableStateFlow(CloudVideoActivityUiState(houseId = houseId))
    val uiState: StateFlow<CloudVideoActivityUiState> = mutableUiState.asStateFlow()

    private var logsJob: Job? = null

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val lock = withContext(dispatcher) {
            houseRepository.houseFromDB(houseId)?.let { house ->
                lockRepository.locksFromDBofHouse(house).firstOrNull {
                    it.isSupportLockSubscription() && it.hasAzureDragonModule()
                }
            }
        }
        if (lock == null) {
            logger.error("house {} has no lock that records videos", houseId)
            mutableUiState.update { it.copy(loading = false, subscribeTroubles = true) }
            return
        }
        val lockId = lock.id
        mutableUiState.update { it.copy(lockId = lockId) }
        when (val status = subscriptionRepository.getSubscriptionStatus(houseId, lockId, ACTIVE)) {
            is AuResult.Failure -> {
                logger.error("subscription status not read: {}", status.error.message)
                mutableUiState.update { it.copy(loading = false, serverError = true) }
            }
            is AuResult.Success -> if (status.value.subscriptions.isEmpty()) {
                mutableUiState.update { it.copy(loading = false, noSubscribe = true) }
            } else {
                loadDates(lockId)
            }
        }
    }

    private suspend fun loadDates(lockId: String) {
        when (val dates = subscriptionRepository.getCloudStorageDates(lockId)) {
            is AuResult.Failure -> mutableUiState.update { it.copy(loading = false, serverError = true) }
            is AuResult.Success -> {
                mutableUiState.update { it.copy(loading = false, dates = dates.value) }
                // The latest day is shown first.
                dates.value.lastOrNull()?.let { getCloudStorageLogs(it) }
            }
        }
    }

    /** Lists the videos of day [time] (as the service names it). */
    fun getCloudStorageLogs(time: String) {
        val lockId = uiState.value.lockId
        mutableUiState.update {
            it.copy(serverError = false, selectTime = time, selectedDateState = SelectedDateState.Loading)
        }
        logsJob?.cancel()
        logsJob = viewModelScope.launch {
            when (val events = subscriptionRepository.getCloudStorageEvents(lockId, time)) {
                is AuResult.Failure -> mutableUiState.update { it.copy(serverError = true) }
                is AuResult.Success -> mutableUiState.update {
                    it.copy(events = events.value, selectedDateState = SelectedDateState.Loaded)
                }
            }
        }
    }

    /** Takes the videos whose keeping time has run out off the list. */
    fun clearExpiredSubscription() {
        val now = System.currentTimeMillis()
        mutableUiState.update { state -> state.copy(events = state.events.filterNot { it.isExpired(now) }) }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(CloudVideoActivityViewModel::class.java.simpleName)
        const val ACTIVE = "active"
    }
}

/** Whether the event's video was no longer kept at [now]; 0 means kept without end. */
fun CloudStorageEvent.isExpired(now: Long): Boolean = videoExpiredAt in 1 until now
