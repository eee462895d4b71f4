/*
 * fetchData rebuilds the whole UI state. The banner is worked out at once from connectivity and
 * the lock's bridge, and the alerts go to Loading, then to Success or Failed when the server call
 * ends. Screens collect uiState, and nothing is loaded until fetchData is called.
 */
package com.brabefen.luna.ui.smartAlerts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.utils.RxWifiManager
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * The smart alerts of the lock the screen was opened for ("deviceID" extra), and the banner that
 * tells whether they can reach the user: alerts travel through the lock's bridge.
 */
@HiltViewModel
class SmartAlertViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Banner values that bannerState can return, in the order it tests for them; Idle appears only
     * before the first fetch.
     */
    enum class BannerState { Idle, NoInternetConnection, NoRemoteConnect, RemoteConnectOffline, RemoteConnectOnline }

    /**
     * Idle before any fetch, Loading while the request runs, then Success with the list or Failed.
     */
    sealed class SmartAlertsState {
        data class Success(val smartAlerts: List<SmartAlert>) : SmartAlertsState()
        data object Failed : SmartAlertsState()
        data object Loading : SmartAlertsState()
        data object Idle : SmartAlertsState()
    }

    data class UiState(
        val bannerState: BannerState = BannerState.Idle,
        val smartAlerts: SmartAlertsState = SmartAlertsState.Idle,
    )

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    /** Reads the banner's state and the lock's alerts again. */
    fun fetchData() {
        val deviceId = savedStateHandle.get<String>("deviceID")
        /**
         * Replaces the whole state, so alerts from an earlier fetch disappear while the new ones
         * load.
         */
        mutableUiState.update { UiState(bannerState(deviceId), SmartAlertsState.Loading) }
        /**
         * Without a lock id no request is made, and the list goes straight to Failed.
         */
        if (deviceId == null) {
            mutableUiState.update { it.copy(smartAlerts = SmartAlertsState.Failed) }
            return
        }
        viewModelScope.launch {
            val alerts = try {
                // The Rx call is subscribed on the IO scheduler and awaited, so the coroutine
                // suspends without blocking the main thread. An error the call emits is rethrown
                // by await and caught below.
                SmartAlertsState.Success(BrabeFenAPIClient.getSmartAlerts(deviceId).subscribeOn(Schedulers.io()).await())
            } catch (e: Exception) {
                logger.error("Fetching smart alerts failed", e)
                SmartAlertsState.Failed
            }
            // copy keeps the banner that was computed at the start of this fetch.
            mutableUiState.update { it.copy(smartAlerts = alerts) }
        }
    }

    /**
     * Checks run in order. No internet wins over everything. Next, a lock that is not found, or
     * that has no bridge, gives NoRemoteConnect. Otherwise the bridge's online flag picks between
     * the last two. Example: internet up and a bridge present but offline gives
     * RemoteConnectOffline.
     */
    private fun bannerState(deviceId: String?): BannerState {
        if (!RxWifiManager.hasInternet(getApplication())) return BannerState.NoInternetConnection
        val bridge = lock(deviceId)?.bridge ?: return BannerState.NoRemoteConnect
        return if (bridge.isOnline) BannerState.RemoteConnectOnline else BannerState.RemoteConnectOffline
    }

    /**
     * Searches the current user's houses in order and returns the first lock found; with no
     * signed-in user or no houses the result is null.
     */
    private fun lock(deviceId: String?): Lock? =
        User.currentUser()?.houses?.firstNotNullOfOrNull { it.locksMap[deviceId] }

    companion object {
        private val logger = LoggerFactory.getLogger(SmartAlertViewModel::class.java)
    }
}
