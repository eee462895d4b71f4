package com.brabefen.luna.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.remoteDevice.RemoteDeviceStatus
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.ui.widgets.PrimaryBatteryType
import com.brabefen.luna.ui.widgets.SecondaryBatteryType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The lock screen's way into the video stream of a lock with a camera: whether the stream button shows and works,
 * the lock's two batteries, and whether the cloud-video subscription banner shows. The lock is the one the screen's
 * arguments name.
 */
@HiltViewModel
class VideoStreamEntranceViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    sealed class ViewState {
        /** The stream can start; without the camera module's Wi-Fi the screen offers its setup first. */
        data class Enabled(val hasXunmeiWifi: Boolean) : ViewState()
        /** The camera module is on Wi-Fi but offline. */
        object Disabled : ViewState()
        /** The lock has no camera. */
        object Gone : ViewState()
    }

    data class MultiBatteryUiState(
        val primaryBatteryType: PrimaryBatteryType,
        val primaryBatteryLevelText: String,
        val secondaryBatteryType: SecondaryBatteryType,
        val secondaryBatteryLevelText: String
    )

    data class SubscriptionStatusUiState(val isShowBanner: Boolean)

    private val lockId: String? = savedStateHandle[LOCK_ID_KEY]

    private val viewStateData = MutableLiveData<ViewState>()
    val viewState: LiveData<ViewState> get() = viewStateData

    private val batteryViewStateData = MutableLiveData<MultiBatteryUiState>()
    val batteryViewState: LiveData<MultiBatteryUiState> get() = batteryViewStateData

    private val subscriptionStatusUiStateData = MutableLiveData<SubscriptionStatusUiState>()
    val subscriptionStatusUiState: LiveData<SubscriptionStatusUiState> get() = subscriptionStatusUiStateData

    /** Reads the lock afresh from the cloud (the local copy when that fails) and sets the button and batteries. */
    fun getVideoStreamInformation() {
        viewModelScope.launch(dispatcher) {
            val lock = lockRepository.lockFromDB(lockId)
            if (lock == null || !lock.isSupportsVideoStream) {
                viewStateData.postValue(ViewState.Gone)
                return@launch
            }
            runCatching { lockRepository.coUpdateLockInfo(lock, dispatcher) }
                .onFailure { LOG.warn("Lock {} not refreshed: {}", lockId, it.message) }
            val module = lock.remoteDevice
            val hasWifi = module?.wifiInfo?.ssid != null
            viewStateData.postValue(
                if (hasWifi && module?.currentStatus == RemoteDeviceStatus.OFFLINE) ViewState.Disabled
                else ViewState.Enabled(hasWifi)
            )
            batteryViewStateData.postValue(batteriesOf(lock))
        }
    }

    /**
     * Shows the subscription banner when lock subscriptions are on, the lock takes one, the signed-in user owns it
     * and the lock has no active subscription. A failed status lookup shows no banner.
     */
    fun getLockSubscriptionStatus() {
        viewModelScope.launch(dispatcher) {
            val lock = lockRepository.lockFromDB(lockId)
            val offered = lock != null && AppFeaturesModel.isEnableLockSubscription() &&
                lock.isSupportLockSubscription() && lock.hasOwner(User.currentUser())
            val showBanner = offered && when (val status = subscriptionRepository.getSubscriptionStatus(lock!!.houseID, lock.id, ACTIVE)) {
                is AuResult.Success -> status.value.subscriptions.isEmpty()
                is AuResult.Failure -> {
                    LOG.warn("Subscription status of lock {} not read: {}", lockId, status.error.message)
                    false
                }
            }
            subscriptionStatusUiStateData.postValue(SubscriptionStatusUiState(showBanner))
        }
    }

    private fun batteriesOf(lock: Lock): MultiBatteryUiState {
        val warning = lock.batteryWarningPopup?.state
        val level = lock.battery
        val primary = when {
            warning == BatteryState.LARGE_EXTREMELY_LOW || warning == BatteryState.BOTH_EXTREMELY_LOW -> PrimaryBatteryType.CRITICAL
            level < 0 -> PrimaryBatteryType.UNKNOWN
            level <= LOW_LEVEL || warning == BatteryState.LOW -> PrimaryBatteryType.LOW
            level <= MEDIUM_LEVEL -> PrimaryBatteryType.MEDIUM
            else -> PrimaryBatteryType.FULL
        }
        // The cloud reports the small battery only by its warning state, never by its level.
        val secondary = when (warning) {
            BatteryState.SMALL_EXTREMELY_LOW, BatteryState.BOTH_EXTREMELY_LOW -> SecondaryBatteryType.CRITICAL
            else -> SecondaryBatteryType.UNKNOWN
        }
        return MultiBatteryUiState(primary, if (level < 0) "" else "${Math.round(level * 100)}%", secondary, "")
    }

    private companion object {
        val LOG: Logger = LoggerFactory.getLogger(VideoStreamEntranceViewModel::class.java)
        /** LockFragment's argument that names its lock. */
        const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
        const val LOW_LEVEL = 0.2f
        const val MEDIUM_LEVEL = 0.6f
        const val ACTIVE = "active"
    }
}
