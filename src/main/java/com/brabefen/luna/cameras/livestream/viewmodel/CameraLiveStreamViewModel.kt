package com.brabefen.luna.cameras.livestream.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.LockAction
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.cameras.livestream.LivestreamPerfTrace
import com.brabefen.luna.cameras.livestream.ToggleButtonState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.system.authentication.Authenticator
import com.brabefen.luna.system.authentication.LockActionAuthCallbacks
import com.brabefen.luna.system.authentication.PendingAuthenticationOperation
import com.brabefen.luna.system.authentication.authenticateLockAction
import com.brabefen.luna.system.remote.RemoteOperationManager
import com.brabefen.luna.system.videostream.DoorbellStreamServices
import com.brabefen.luna.system.videostream.eagle.EagleVulcanController
import com.brabefen.luna.ui.main.house.lock.LogCountDownTimeManager
import com.brabefen.luna.ui.main.doorbell.IVZoomTextureView
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.quabevan.error.BrabeFenOperationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import org.slf4j.Logger
import org.webrtc.RTCStatsReport
import org.slf4j.LoggerFactory

/**
 * State of a camera's live stream: the connection ([liveStreamState]), the controls the camera
 * reports ([screenState]) and the lock requests the screen must authenticate ([authRequests]).
 */
@HiltViewModel
class CameraLiveStreamViewModel @Inject constructor(
    val repository: DoorbellRepository,
    val logTimeManager: LogCountDownTimeManager,
    private val streamServices: DoorbellStreamServices,
    private val deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    private val application: Application,
    val lockRepository: LockRepository,
) : ViewModel(), EagleVulcanController.Events {

    sealed interface LockAuthState {
        data class RequestLockAuth(val intent: Intent) : LockAuthState
        data class AuthRequiredPrompt(val operation: AuthenticationOperation) : LockAuthState
    }

    val authRequests = MutableSharedFlow<LockAuthState>()

    val liveStreamState = MutableStateFlow<LiveStreamState>(LiveStreamState.Connecting)

    @Suppress("PropertyName")
    val _screenState = MutableStateFlow(LiveStreamScreenModel())
    val screenState: StateFlow<LiveStreamScreenModel> = _screenState.asStateFlow()

    /** The class logger, for the view model's extensions. */
    val logger: Logger get() = Companion.logger

    /** Listens on the streamed camera's channel; set when a stream is (re)started. */
    var deviceOnlineHelper: DeviceOnlineHelper? = null
    var perfTrace: LivestreamPerfTrace? = null

    private var controller: EagleVulcanController? = null
    private var statusJobs: List<Job> = emptyList()
    private var recordingTimer: Job? = null
    private var sirenTimer: Job? = null

    /** The lock operation waiting for the user's device authentication. */
    private var pendingOperation: PendingAuthenticationOperation? = null

    /** The lock the camera is paired with, once [LatchTimeLoader] finds it. */
    var lock: Lock? = null

    /** Latch times (seconds) asked for the paired lock and not yet shown; a newly loaded lock drops them. */
    val pendingLatchTimes = mutableListOf<Int>()
    private var lockStatusJob: Job? = null

    /** The camera streamed, once it is found. */
    var camera: Doorbell? = null
        private set
    private var surface: TextureViewRenderer? = null

    /**
     * Opens the stream of the stored camera [doorbellId]: wakes it, then starts its stream session.
     * An unknown camera, or one that can't be woken or reached, leaves the stream in
     * [LiveStreamState.Error].
     */
    fun startStream(doorbellId: String, openedAtMillis: Long) {
        val doorbell = repository.doorbellFromDB(doorbellId)
        if (doorbell == null) {
            liveStreamState.value = LiveStreamState.Error("Unknown camera")
            return
        }
        camera = doorbell
        _screenState.update {
            it.copy(
                title = doorbell.name.orEmpty(),
                isSirenEnabled = if (doorbell.supportsFeature(Doorbell.CameraFeature.SIREN)) ToggleButtonState.OFF else ToggleButtonState.UNAVAILABLE
            )
        }
        liveStreamState.value = LiveStreamState.Connecting
        viewModelScope.launch { LatchTimeLoader(this@CameraLiveStreamViewModel, doorbell)() }
        perfTrace = LivestreamPerfTrace.forCamera(doorbell.id).also {
            it.start()
            it.onEvent("opened ${System.currentTimeMillis() - openedAtMillis} ms before")
        }
        connect(doorbell, restart = false)
    }

    /**
     * Wakes the camera and reconnects its stream session; a camera that can't be woken or
     * reached leaves the stream in [LiveStreamState.Error].
     */
    fun restartStream(doorbell: Doorbell) {
        liveStreamState.value = LiveStreamState.Reconnecting
        connect(doorbell, restart = true)
    }

    /** Restarts the stream of the camera shown, e.g. once the microphone may be used. */
    fun restartStream() {
        camera?.let(::restartStream)
    }

    private fun connect(doorbell: Doorbell, restart: Boolean) {
        val onlineHelper = deviceOnlineHelperFactory.create(doorbell)
        deviceOnlineHelper = onlineHelper
        statusJobs.forEach { it.cancel() }
        statusJobs = listOf(
            viewModelScope.launch {
                onlineHelper.listenForStatus(doorbell, *CONTROL_STATUSES).collect(DoorbellStatusCollector(this@CameraLiveStreamViewModel))
            },
            viewModelScope.launch {
                onlineHelper.listenForStatus(doorbell, DoorbellStreamServices.ONLINE)
                    .onCompletion(OnlineHelperErrorLogger()::invoke)
                    .collect(DoorbellOnlineCollector(doorbell, this@CameraLiveStreamViewModel))
            },
        )
        viewModelScope.launch {
            if (!wakeUpCamera(doorbell)) {
                liveStreamState.value = LiveStreamState.Error("Camera did not wake up")
                return@launch
            }
            val streamController = controller ?: streamServices.getController(doorbell, application).await()
            if (streamController == null) {
                liveStreamState.value = LiveStreamState.Error("Camera stream unavailable")
                return@launch
            }
            if (restart && streamController === controller) {
                streamController.checkForReconnect("restart stream")
            } else {
                controller = streamController
                streamController.setEventListener(this@CameraLiveStreamViewModel)
                surface?.let(streamController::replaceSurface)
                streamController.startPeerConnection()
            }
            restartIfCameraWentToStandby(doorbell)
        }
    }

    /** Keeps the paired lock's status on screen while it has a remote link (bridge, hub or remote device). */
    fun applyLock(lock: Lock) {
        lockStatusJob?.cancel()
        if (!lock.hasRemoteDevice() && !lock.hasRemoteConnect()) return
        lockStatusJob = viewModelScope.launch {
            RemoteOperationManager.observeRemoteLockState(lock).asFlow().collect { status ->
                _screenState.update { it.copy(lockStatus = status) }
            }
        }
    }

    /** The lock button: locks an open lock, else unlocks it. */
    fun toggleLock() {
        val state = _screenState.value.lockStatus?.lockState
        operateLock(if (state == LockStatus.UNLOCKED || state == LockStatus.UNLATCHED) LockAction.LOCK else LockAction.UNLOCK)
    }

    /**
     * Has the paired lock carry out [lockAction] over its remote link, as the lock page does over a bridge: once the
     * owner's policy needs no device authentication; otherwise the request or prompt goes to [authRequests].
     */
    fun operateLock(lockAction: LockAction) {
        val lock = lock ?: return
        Authenticator(lock).authenticateLockAction(lockAction, object : LockActionAuthCallbacks {
            override fun onAuthenticationNotRequired() = performLockOperation(lock, lockAction)

            override fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode) =
                logger.warn("Remote {} of {} not authorised: {}", lockAction, lock.id, operationErrorCode)

            override fun onLaunchAuthIntent(intent: Intent) {
                pendingOperation = PendingAuthenticationOperation(lock.id, AuthenticationOperation.RemoteOperation(lockAction), System.currentTimeMillis())
                viewModelScope.launch { AuthRequestEmitter(this@CameraLiveStreamViewModel, intent)() }
            }

            override fun onShowAuthRequiredPrompt(operation: AuthenticationOperation) {
                viewModelScope.launch { AuthPromptEmitter(this@CameraLiveStreamViewModel, operation)() }
            }
        })
    }

    /** The user came back from the confirm-credentials screen: a [confirmed] pending operation of the lock runs. */
    fun onAuthenticationResult(confirmed: Boolean) {
        val pending = pendingOperation ?: return
        pendingOperation = null
        val lock = lock
        if (confirmed && pending.verifyLockAndTimeStamp(lock)) {
            performLockOperation(lock!!, (pending.authenticationOperation as AuthenticationOperation.RemoteOperation).lockAction)
        }
    }

    private fun performLockOperation(lock: Lock, lockAction: LockAction) {
        viewModelScope.launch { LockLogTimeSetter(this@CameraLiveStreamViewModel, lock)() }
        RemoteOperationManager.sendRemoteCommand(lock, Bridge.BridgeOperation.valueOf(lockAction.name)).take(1)
            .subscribe({}, { logger.warn("Remote {} of {} failed", lockAction, lock.id, it) })
    }

    /** The view the video is drawn on; kept for a session that starts later. */
    fun setSurface(renderer: TextureViewRenderer) {
        surface = renderer
        controller?.replaceSurface(renderer)
    }

    fun toggleIncomingSound() {
        val enabled = !_screenState.value.enableIncomingSound
        _screenState.update { it.copy(enableIncomingSound = enabled) }
        controller?.toggleIncomingSound(enabled)
    }

    fun toggleOutgoingSound() {
        val enabled = !_screenState.value.enableOutgoingSound
        _screenState.update { it.copy(enableOutgoingSound = enabled) }
        controller?.toggleOutgoingSound(enabled)
    }

    /** Asks the camera to start or stop an on-demand recording; its status message updates the screen. */
    fun toggleRecording() {
        val doorbell = camera ?: return
        deviceOnlineHelper?.sendOndemandRecording(doorbell, !_screenState.value.isRecording)
    }

    fun toggleSpotlight() {
        deviceOnlineHelper?.sendSpotlightPubnub(!_screenState.value.isSpotlightEnabled)
    }

    fun toggleSiren() {
        deviceOnlineHelper?.sendSirenPubnub(_screenState.value.isSirenEnabled != ToggleButtonState.ON)
    }

    /** Switches the video between fitting the screen and filling it. */
    fun toggleVideoFit() {
        _screenState.update {
            it.copy(
                videoScaleType = if (it.videoScaleType == IVZoomTextureView.ScaleType.FIT) {
                    IVZoomTextureView.ScaleType.FILL
                } else {
                    IVZoomTextureView.ScaleType.FIT
                }
            )
        }
    }

    /** Hangs up: the session ends and the screen may close. */
    fun endStream() {
        liveStreamState.value = LiveStreamState.Ending
        controller?.shutDown()
        controller = null
        perfTrace?.printToLogcat()
        liveStreamState.value = LiveStreamState.Ended(shouldFinishActivity = true)
    }

    override fun onCleared() {
        controller?.shutDown()
        controller = null
    }

    override fun onConnection() {
        perfTrace?.onEvent("connected")
        liveStreamState.value = LiveStreamState.Connected
    }

    override fun onConnectionClosed() {
        if (liveStreamState.value !is LiveStreamState.Ended) {
            liveStreamState.value = LiveStreamState.Ended()
        }
    }

    override fun onCustomEvent(customEvent: String?) {
        logger.debug("stream event {}", customEvent)
    }

    override fun onDebugMessage(message: String?) {
        logger.debug("stream: {}", message)
    }

    override fun onError(description: String?, closingError: Boolean) {
        if (closingError) {
            liveStreamState.value = LiveStreamState.Error(description.orEmpty())
        }
    }

    override fun onReconnecting() {
        liveStreamState.value = LiveStreamState.Reconnecting
    }

    override fun onRTCStats(rtcStatsReport: RTCStatsReport) = Unit

    override fun onShouldReconnect() {
        controller?.checkForReconnect("stream asked to reconnect")
    }

    /** Counts the seconds of an on-demand recording until the camera reports that it ended. */
    fun handleRecordingStarted() {
        recordingTimer?.cancel()
        recordingTimer = viewModelScope.launch {
            while (true) {
                delay(1.seconds)
                if (!_screenState.value.isRecording) break
                _screenState.update { it.copy(recordingDuration = it.recordingDuration + 1) }
            }
        }
    }

    /** Moves the siren's progress from 0 to 1 over its sounding time while it stays on. */
    fun handleSirenOn() {
        sirenTimer?.cancel()
        sirenTimer = viewModelScope.launch {
            for (second in 1..SIREN_SECONDS) {
                delay(1.seconds)
                if (_screenState.value.isSirenEnabled != ToggleButtonState.ON) break
                _screenState.update { it.copy(sirenProgress = second.toFloat() / SIREN_SECONDS) }
            }
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CameraLiveStreamViewModel::class.java)

        /** How long a camera may take to report standby while a call is being set up. */
        val standbyTimeout = 10.seconds

        /** The camera's reports on its recording, spotlight and siren. */
        private val CONTROL_STATUSES = arrayOf("doorbell_recording_started", "doorbell_recording_ended", "doorbell_spotlight", "doorbell_siren")

        /** The camera sounds its siren this long, then reports it off. */
        private const val SIREN_SECONDS = 30
    }
}
