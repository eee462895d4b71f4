/*
 * Drives one play-back session. Init starts a 15-second failure timer, follows the P2P state,
 * loads the lock from the database, and then follows MQTT events. A connected MQTT leads to a
 * device wake-up, and a wake-up success with new link info leads to a P2P connection in play-back
 * mode. The player's status 3 stops the timer and drops the loading view. Any error stops the
 * service and shows the error view, and onRetryOrReplay starts the chain again from MQTT.
 */
package com.brabefen.luna.ui.videostreaming

import android.view.TextureView
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Plays back one recorded clip of a video lock (the lock and the clip's start and end time, in
 * milliseconds, from VideoStreamingPlayBackActivity's extras): the lock is woken over MQTT, and
 * the P2P link it gives is opened in play-back mode. A tap pauses or resumes the clip.
 */
@HiltViewModel
class VSPlayBackViewModel @Inject constructor(
    private val videoStreamingRepository: XmVideoStreamingRepository,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** The first true flag is what the screen shows. */
    data class VSPlayBackUiState(
        val isLoading: Boolean = true,
        val isShowReplay: Boolean = false,
        val isShowErrorView: Boolean = false,
        val isShowPauseIcon: Boolean = false,
        val isShowPlayIcon: Boolean = false,
        val isShowOutOfVideo: Boolean = false,
    )

    private val mutableUiState = MutableStateFlow(VSPlayBackUiState())
    val uiState: StateFlow<VSPlayBackUiState> = mutableUiState.asStateFlow()

    /**
     * A missing lock id throws IllegalArgumentException when the view model is created; a missing
     * start or end time falls back to 0.
     */
    private val lockId: String =
        requireNotNull(savedStateHandle.get<String>("com.brabefen.lock_extras_key")) { "missing lockId" }
    private val startTime: Long = savedStateHandle.get<Long>(VideoStreamingPlayBackActivity.VS_START_TIME) ?: 0L
    private val endTime: Long = savedStateHandle.get<Long>(VideoStreamingPlayBackActivity.VS_END_TIME) ?: 0L

    private var lock: Lock? = null
    /**
     * Link info of the last wake-up that was used; a repeated success carrying the same info opens
     * no second P2P connection.
     */
    private var lastXp2pInfo: String? = null
    private var isPlaying = false
    private var pauseIconJob: Job? = null
    /**
     * The 15-second timer; it is cancelled once video plays, on error and on stop.
     */
    private var autoStopJob: Job? = null

    /**
     * The timer starts before anything else, so a lock lookup or wake-up that never answers still
     * ends on the error view.
     */
    init {
        scheduleServiceStop()
        videoStreamingRepository.p2PStateFlow
            .onEach { handleIotCallback(it) }
            .launchIn(viewModelScope)
        // The lock is read on the IO dispatcher. MQTT events are followed only once a lock exists,
        // since the wake-up and connect steps read it.
        viewModelScope.launch(dispatcher) {
            lock = lockRepository.lockFromDB(lockId)
            if (lock == null) {
                showError()
            } else {
                videoStreamingRepository.mqttResponseFlow
                    .onEach { handleMqttEvent(it) }
                    .launchIn(viewModelScope)
            }
        }
    }

    fun initVideoPlayer(textureView: TextureView) {
        videoStreamingRepository.initVideoPlayer(
            textureView = textureView,
            playerReadyListener = { log.debug("player is ready") },
            videoStatusListener = ::onVideoStatusChange,
            videoDestroyListener = { log.debug("player is released") },
        )
    }

    /** As on the live screen: a clip that has not started playing within 15 seconds ends on the error view. */
    private fun scheduleServiceStop() {
        autoStopJob?.cancel()
        autoStopJob = viewModelScope.launch(dispatcher) {
            delay(15_000L)
            log.debug("can't play back, stop service")
            showError()
        }
    }

    /** Status 3 is the player showing video. */
    @VisibleForTesting
    fun onVideoStatusChange(status: Int) {
        // Other statuses are ignored; a clip that never reaches status 3 ends through the timer.
        if (status == 3) {
            autoStopJob?.cancel()
            isPlaying = true
            mutableUiState.update { it.copy(isLoading = false) }
        }
    }

    private fun handleMqttEvent(event: XmMqttEvent) {
        when (event) {
            is XmMqttEvent.ConnectedMQTT -> wakeUpDevice()
            is XmMqttEvent.ConfigError, is XmMqttEvent.KeySecretError -> showError()
            is XmMqttEvent.WakeUpDeviceFailed, is XmMqttEvent.DeviceOffline -> showError()
            is XmMqttEvent.WakeUpDeviceSuccess -> if (lastXp2pInfo != event.xp2pInfo) {
                // Example: two WakeUpDeviceSuccess events with the same xp2pInfo lead to one
                // connectP2P call, while a different value connects again.
                lastXp2pInfo = event.xp2pInfo
                // The device serial and P2P password fall back to empty strings when the lock
                // lacks them. The clip bounds are sent as decimal strings of their millisecond
                // values.
                videoStreamingRepository.connectP2P(
                    playMode = IotPlay.START_PLAY_BACK,
                    xp2pInfo = event.xp2pInfo,
                    p2pName = event.p2pName,
                    productKey = event.p2pProduct,
                    devicePin = lock?.remoteDevice?.serialNumber ?: "",
                    p2pPassword = lock?.p2PInfoResponse?.info?.p2pPassword ?: "",
                    startTime = startTime.toString(),
                    endTime = endTime.toString(),
                )
            }

            else -> log.debug("needn't handle the event {}", event)
        }
    }

    private fun wakeUpDevice() {
        // Without the lock's P2P info there is nothing to wake, so the session ends on the error
        // view at once.
        val info = lock?.p2PInfoResponse?.info
        if (info == null) {
            log.error("hasn't p2p info, show error view")
            showError()
            return
        }
        videoStreamingRepository.wakeUpDevice(
            mode = WakeUpDeviceMode.WAKE_UP_LIVE,
            deviceSerial = lock?.remoteDevice?.serialNumber ?: "",
            productId = info.productId,
            p2pName = info.p2pName,
            p2pProduct = info.p2pProduct,
            wakeKey = info.wakeKey,
        )
    }

    /** The end of the clip offers a replay; the clip's own errors show the error or no-video view. */
    private fun handleIotCallback(data: IotCallbackData) {
        // Order matters: a stream end counts as a finished clip even if an error is also set, and
        // the no-video error is checked before the general error case.
        when {
            data.isStreamEnd -> {
                isPlaying = false
                mutableUiState.update { VSPlayBackUiState(isLoading = false, isShowReplay = true) }
            }

            data.error == IotCallbackError.PLAY_BACK_LOCK_NO_VIDEO ->
                mutableUiState.update { VSPlayBackUiState(isLoading = false, isShowOutOfVideo = true) }

            // Other reports, such as shouldStartLive alone, change nothing here.
            data.error != null || data.isDisconnect -> showError()
        }
    }

    private fun showError() {
        // The timer is cancelled first so it cannot fire a second showError.
        autoStopJob?.cancel()
        isPlaying = false
        videoStreamingRepository.stopService()
        // The new state replaces all flags, which also clears any play or pause icon.
        mutableUiState.update { VSPlayBackUiState(isLoading = false, isShowErrorView = true) }
    }

    /** A tap pauses a playing clip (the play icon shows) and resumes a paused one (the pause icon shows for 2 s). */
    fun clickVideo() {
        val state = uiState.value
        // Taps do nothing while loading, or while the replay, error or no-video view is up.
        if (state.isLoading || state.isShowErrorView || state.isShowReplay || state.isShowOutOfVideo) return
        // Cancelling first keeps an older 2-second hide from clearing the icon set by this tap.
        pauseIconJob?.cancel()
        if (isPlaying) {
            videoStreamingRepository.pauseVideo()
            isPlaying = false
            mutableUiState.update { it.copy(isShowPauseIcon = false, isShowPlayIcon = true) }
        } else {
            videoStreamingRepository.resumeVideo()
            isPlaying = true
            mutableUiState.update { it.copy(isShowPauseIcon = true, isShowPlayIcon = false) }
            pauseIconJob = viewModelScope.launch {
                delay(2000L)
                mutableUiState.update { it.copy(isShowPauseIcon = false) }
            }
        }
    }

    /** Starts the clip again from the wake-up, as after an error or at its end. */
    fun onRetryOrReplay() {
        // Clearing the last link info lets the next wake-up connect again, even if it brings the
        // same info.
        lastXp2pInfo = null
        mutableUiState.update { VSPlayBackUiState() }
        scheduleServiceStop()
        viewModelScope.launch(dispatcher) {
            // A failed MQTT connection goes straight to the error view; on success the wake-up is
            // sent right away.
            if (videoStreamingRepository.connectMQTT()) wakeUpDevice() else showError()
        }
    }

    fun stopPlayBack() {
        // The timer stops first so it cannot show an error after the screen has left.
        autoStopJob?.cancel()
        videoStreamingRepository.stopService()
        videoStreamingRepository.releaseVideo()
    }

    private companion object {
        val log = LoggerFactory.getLogger(VSPlayBackViewModel::class.java.simpleName)
    }
}
