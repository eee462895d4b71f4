/*
 * Runs the live video page for one lock. It loads the lock from the database, opens MQTT and P2P
 * connections through the video streaming repository, and turns their events into one
 * VideoStreamUiState that the screen observes. MQTT events wake the device. A successful wake-up
 * connects P2P, and P2P callbacks start the live feed. A 15-second watchdog stops the service and
 * shows the error view unless video status 3 arrives first. Lock operations, talk, voice changer
 * and quick replies share the same state and the lock's seamless controller. initVideoStream only
 * does its work once the lock has loaded; before that it just starts loading it again.
 */
package com.brabefen.luna.ui.videostreaming

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.view.TextureView
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.Injector
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.analytics.videostreaming.LogLockDeviceInfo
import com.brabefen.luna.analytics.videostreaming.VideoStreamingAnalytic
import com.brabefen.luna.analytics.videostreaming.model.EventId
import com.brabefen.luna.analytics.videostreaming.model.VideoStreamingPageTracking
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.capability.Message
import com.brabefen.luna.model.capability.VoicePitch
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.ui.main.house.lock.LockOperationListener
import com.brabefen.luna.ui.main.house.lock.SeamlessController
import com.brabefen.luna.ui.settings.dualLock.model.ConnectionStatus
import com.brabefen.luna.utils.NetworkConnectionListener
import com.quabevan.ble2.proto.UnitySettings
import com.quabevan.error.BrabeFenOperationException
import com.pelnetro.design.theme.Icons
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.EnumSet
import java.util.Locale
import java.util.Timer
import javax.inject.Inject
import kotlin.concurrent.timer
import kotlin.time.Duration.Companion.seconds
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
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class VideoStreamViewModel @Inject constructor(
    private val videoStreamingRepository: XmVideoStreamingRepository,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    internal val networkConnectionListener: NetworkConnectionListener,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Every state change goes through update with a copy of the old state, so callers on the IO
     * dispatcher, the timer thread and the main thread never overwrite each other's fields.
     */
    private val mutableUiState = MutableStateFlow(VideoStreamUiState())
    val uiState: StateFlow<VideoStreamUiState> = mutableUiState.asStateFlow()
    /**
     * The lock id comes from the saved state. If it is absent, requireNotNull throws
     * IllegalArgumentException with "missing lockId" and the ViewModel cannot be built.
     */
    private val lockId: String =
        requireNotNull(savedStateHandle.get<String>("com.brabefen.lock_extras_key")) { "missing lockId" }

    /**
     * Counts seconds of live video. Every path that ends or fails the stream cancels it and sets
     * timeLiving back to -1.
     */
    private var livingTimer: Timer? = null
    /**
     * Stays true until video status 3 first arrives. While true, an IoT disconnect goes straight
     * to the error page instead of waking the device again.
     */
    private var firstLoad = true
    /**
     * Becomes true the first time a pitch different from the chosen one is set, and is never reset
     * here. Until then the voice changer menu item always shows its "off" form.
     */
    private var voiceChangerPitchChanged = false

    /**
     * The 15-second watchdog from scheduleServiceStop. It is cancelled by video status 3, by
     * stopLiveService and when the lock is missing.
     */
    private var autoStopJob: Job? = null
    /**
     * Holds the network hint job, so the watchdog and stopLiveService can cancel the hint while it
     * is still showing.
     */
    private var retryJob: Job? = null

    /**
     * Filled from the lock's remote device in initVideoStream and empty until then. It filters
     * MQTT failure events and is sent as the device pin and in quick replies.
     */
    private var deviceSerial: String = ""
    /**
     * Set on every wake-up from the lock's P2P info and passed to sendQuickReply, so it is empty
     * until the first wake-up.
     */
    private var productId: String = ""
    /**
     * The xp2p info last used to connect P2P. Setting it to null makes the next
     * WakeUpDeviceSuccess connect again, whatever info it carries.
     */
    private var lastXp2pInfo: String? = null

    /**
     * Quick messages for the device locale, falling back to en-US. It is null when neither exists,
     * and then loadQuickMessages reports an operation error.
     */
    @VisibleForTesting
    var quickMessage: List<Message>? = null

    /**
     * Voice changer pitches for the device locale, falling back to en-US. A null value makes
     * loadVoiceChangerPitches report an operation error.
     */
    @VisibleForTesting
    var voiceChangerPitches: List<VoicePitch>? = null

    /**
     * en-US lists used only to fill analytics text, so logged messages and pitches come out in
     * en-US whatever the device locale.
     */
    private var defaultQuickMessages: List<Message>? = null
    private var defaultVoiceChangerPitches: List<VoicePitch>? = null

    /**
     * Assigned inside the initLock coroutine. wakeUpLiveDevice, the WakeUpDeviceSuccess branch and
     * authenticationRequestResult read it directly and throw UninitializedPropertyAccessException
     * if they run before the lock loads.
     */
    private lateinit var lock: Lock
    /**
     * Created once the lock is loaded. Until then every call through ?. does nothing.
     */
    private var seamlessController: SeamlessController? = null
    private var lockOperationListener: LockOperationListener? = null

    /**
     * The latest value from mqttResponseFlow. retryInitVideoStream replays it in retry mode when
     * connectMQTT returns false.
     */
    private var lastMqttEvent: XmMqttEvent? = null

    /**
     * Ensures the connecting duration is logged at most once, on the first lock status that is
     * either active or an error.
     */
    private var connectingDurationLogged = false
    /**
     * initLock can run again through initVideoStream; this flag keeps the page start from being
     * logged more than once.
     */
    private var pageStartPending = true

    /**
     * Shows the try-loading state first, then starts loading the lock and arms the watchdog, so
     * the watchdog covers the lock load as well.
     */
    init {
        // Repository logging follows the app's debug mode flag.
        videoStreamingRepository.setLog(AppFeaturesModel.isDebugModeEnabled())
        // The menu is built with checkTalking false, so the mic item starts in its off form
        // without asking the repository.
        mutableUiState.update { oldState ->
            oldState.copy(
                isShowTryLoading = true,
                menuItems = getMenuItems(false),
            )
        }

        initLock()
        scheduleServiceStop()
    }

    /**
     * Cancels any earlier watchdog first, so only one runs and re-arming always restarts the full
     * 15 seconds. When it fires, it stops the service, the living timer and the hint job, then
     * shows the error view. It does not check whether video is playing; only cancelling it
     * prevents this.
     */
    private fun scheduleServiceStop() {
        autoStopJob?.cancel()
        autoStopJob = viewModelScope.launch(dispatcher) {
            delay(15.seconds)
            log.debug("can't living, stop service")
            videoStreamingRepository.stopService()
            livingTimer?.cancel()
            retryJob?.cancel()
            // timeLiving -1 marks "not live". onVideoStatusChange starts a new counter only from
            // that value.
            mutableUiState.update { oldState ->
                oldState.copy(
                    isShowTryLoading = false,
                    isShowLoadingView = false,
                    isShowErrorView = true,
                    timeLiving = -1,
                    isShowNoticeView = false,
                )
            }
        }
    }

    /**
     * Three separate checks run in order on the same callback (disconnect, shouldStartLive,
     * error), so one callback can trigger more than one of them.
     */
    private suspend fun handleIotCallback(iotCallbackData: IotCallbackData) {
        iotCallbackData
            .takeIf { it.isDisconnect }
            ?.run {
                // Before video has ever played, a disconnect ends at the error page. After that,
                // the device is woken again with a fresh 15-second window.
                if (firstLoad) {
                    log.debug("first load and show error page")
                    mutableUiState.update {
                        it.copy(isShowTryLoading = false, isShowLoadingView = false, isShowErrorView = true)
                    }
                } else {
                    log.debug("not first load and retry 15s")
                    // Does the same wake-up as wakeUpLiveDevice, but also switches to the loading
                    // view and re-arms the watchdog, so a reconnect that never plays still ends in
                    // the error view.
                    lock.p2PInfoResponse?.let {
                        productId = it.info.productId
                        videoStreamingRepository.wakeUpDevice(
                            mode = WakeUpDeviceMode.WAKE_UP_LIVE,
                            deviceSerial = deviceSerial,
                            productId = it.info.productId,
                            p2pName = it.info.p2pName,
                            p2pProduct = it.info.p2pProduct,
                            wakeKey = it.info.wakeKey,
                        )
                        mutableUiState.update { it.copy(isShowTryLoading = false, isShowLoadingView = true) }
                        scheduleServiceStop()
                    } ?: run {
                        log.error("hasn't p2p info, show error view")
                        mutableUiState.update {
                            it.copy(isShowTryLoading = false, isShowLoadingView = false, isShowErrorView = true)
                        }
                    }
                }
            }

        iotCallbackData
            .takeIf { it.shouldStartLive }
            ?.run {
                // Any result of 0 or below counts as failure. For example, 0 or -1 stops the timer
                // and the service and shows the error view.
                if (videoStreamingRepository.startLive() <= 0) {
                    log.error("start live fail, show error view")
                    livingTimer?.cancel()
                    videoStreamingRepository.stopService()
                    mutableUiState.update { state ->
                        state.copy(
                            isShowTryLoading = false,
                            isShowLoadingView = false,
                            isShowErrorView = true,
                            timeLiving = -1,
                            isShowNoticeView = false,
                        )
                    }
                } else {
                    log.debug("start live successful")
                }

                // The channel check runs whatever startLive returned.
                log.debug("check channel")
                val channelStatus = videoStreamingRepository.checkVsChannelStatus(CheckChannelType.LIVING)
                // Too many viewers stops the service and reports MAXIMUM_DEVICE_ERROR through
                // operationError, not the error view. The screen clears it with
                // resetOperationError.
                if (channelStatus == ChannelStatus.CONNECT_TOO_MUCH) {
                    log.debug("show maximum device error popup")
                    videoStreamingRepository.stopService()
                    mutableUiState.update { state ->
                        state.copy(
                            isShowTryLoading = false,
                            operationError = ErrorType.MAXIMUM_DEVICE_ERROR,
                        )
                    }
                }
            }

        // Only these three errors change the state; all others are ignored. Unlike a startLive
        // failure, this branch does not stop the service.
        iotCallbackData.error?.let { error ->
            when (error) {
                IotCallbackError.PLAY_LIVING_ERROR,
                IotCallbackError.P2P_INIT_ERROR,
                IotCallbackError.P2P_AUTH_FAILED,
                -> {
                    log.debug("show error view")
                    livingTimer?.cancel()
                    mutableUiState.update {
                        it.copy(
                            isShowTryLoading = false,
                            isShowLoadingView = false,
                            isShowErrorView = true,
                            timeLiving = -1,
                            isShowNoticeView = false,
                        )
                    }
                }

                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * Loads the lock on the IO dispatcher. When found, it logs device info, stores the lock, logs
     * the page start once, builds the listener and seamless controller, then publishes the lock to
     * the UI. When missing, it cancels the watchdog and shows the error view at once.
     */
    private fun initLock() {
        viewModelScope.launch(dispatcher) {
            lockRepository.lockFromDB(lockId)?.let { l ->
                VideoStreamingAnalytic.logSetDeviceInfo(
                    LogLockDeviceInfo(
                        deviceId = l.serial,
                        deviceName = l.name,
                    ),
                )
                lock = l

                if (pageStartPending) {
                    pageStartPending = false
                    VideoStreamingAnalytic.logVideoStreamingPageStart(
                        onPage = VideoStreamingPageTracking.VIDEO_STREAMING_PAGE,
                        onEvent = EventId.VIDEO_STREAMING_LOCK_CONNECTING_DURATION,
                    )
                }

                // The listener is kept in a field alongside the controller that was built with it.
                val listener = getLockOperationListener()
                lockOperationListener = listener
                // The controller comes from the app entry point's factory, built for this lock and
                // listener.
                seamlessController = Injector.appEntryPoint.seamlessControllerFactory().create(
                    lock, listener, null
                )

                // Points the new controller at the loaded lock before the UI is given the lock.
                seamlessController?.updateWithChosenLock(lock)

                mutableUiState.update { it.copy(lock = lock) }
            } ?: run {
                autoStopJob?.cancel()
                mutableUiState.update { it.copy(isShowTryLoading = false, isShowErrorView = true) }
            }
        }
    }

    /**
     * Requires the lock to be loaded. Without P2P info on the lock, it shows the error view
     * instead of waking the device. Unlike the disconnect path, it leaves the loading view and the
     * watchdog as they are.
     */
    private fun wakeUpLiveDevice() {
        lock.p2PInfoResponse?.let {
            // Cached so setQuickReply can send the same product id.
            productId = it.info.productId
            videoStreamingRepository.wakeUpDevice(
                mode = WakeUpDeviceMode.WAKE_UP_LIVE,
                deviceSerial = deviceSerial,
                productId = it.info.productId,
                p2pName = it.info.p2pName,
                p2pProduct = it.info.p2pProduct,
                wakeKey = it.info.wakeKey,
            )
        } ?: run {
            log.error("hasn't p2p info, show error view")
            mutableUiState.update {
                it.copy(isShowTryLoading = false, isShowLoadingView = false, isShowErrorView = true)
            }
        }
    }

    /**
     * isRetry switches from reporting to recovering. On retry, a null event, disconnect, stop,
     * config error or key error calls connectMQTT again, and wake-up failure or offline wakes the
     * device again. Without retry, disconnect and stop wait for the watchdog, and config or key
     * errors show the error view.
     */
    private suspend fun handleMqttState(currentMqttState: XmMqttEvent?, isRetry: Boolean = false) {
        // A null event is possible in retry mode when connectMQTT fails before any MQTT event has
        // been seen.
        if (currentMqttState == null) {
            if (isRetry) {
                log.error("current mqtt state is null, should connect MQTT")
                videoStreamingRepository.connectMQTT()
            } else {
                log.error("current mqtt state is null")
            }
        } else when (currentMqttState) {
            is XmMqttEvent.ConnectedMQTT -> {
                log.debug("connect success and wake up device")
                wakeUpLiveDevice()
            }

            is XmMqttEvent.DisconnectMQTT -> {
                if (isRetry) {
                    videoStreamingRepository.connectMQTT()
                } else {
                    log.debug("Mqtt is disconnect. Wait time out and retry.")
                }
            }

            is XmMqttEvent.StopMQTT -> {
                if (isRetry) {
                    videoStreamingRepository.connectMQTT()
                } else {
                    log.debug("Mqtt is stopped. Wait time out and retry.")
                }
            }

            is XmMqttEvent.ConfigError -> {
                if (isRetry) {
                    videoStreamingRepository.connectMQTT()
                } else {
                    log.error("maybe network error, maybe should retry")
                    mutableUiState.update { it.copy(isShowTryLoading = false, isShowErrorView = true) }
                }
            }

            is XmMqttEvent.KeySecretError -> {
                if (isRetry) {
                    videoStreamingRepository.connectMQTT()
                } else {
                    log.error("key or secret is error, should call api to get latest info")
                    mutableUiState.update { it.copy(isShowTryLoading = false, isShowErrorView = true) }
                }
            }

            is XmMqttEvent.WakeUpDeviceFailed -> {
                if (isRetry) {
                    wakeUpLiveDevice()
                } else if (currentMqttState.xmSerialNumber == deviceSerial) {
                    log.error("wakeup device failed, maybe should retry")
                    livingTimer?.cancel()
                    mutableUiState.update {
                        it.copy(
                            isShowTryLoading = false,
                            isShowErrorView = true,
                            timeLiving = -1,
                            isShowNoticeView = false,
                        )
                    }
                }
            }

            is XmMqttEvent.DeviceOffline -> {
                if (isRetry) {
                    wakeUpLiveDevice()
                } else if (currentMqttState.xmSerialNumber == deviceSerial) {
                    log.error("device is offline")
                    livingTimer?.cancel()
                    mutableUiState.update {
                        it.copy(
                            isShowTryLoading = false,
                            isShowErrorView = true,
                            timeLiving = -1,
                            isShowNoticeView = false,
                        )
                    }
                }
            }

            is XmMqttEvent.WakeUpDeviceSuccess -> when {
                uiState.value.isShowErrorView -> {
                    log.debug("video streaming has already show error, return directly")
                }

                videoStreamingRepository.isLiving -> {
                    log.debug("is living, return directly")
                }

                // updateP2PInfoIfChanged records the info as a side effect. Because it is
                // evaluated only after the two earlier branches fail, an ignored event never
                // records its info.
                updateP2PInfoIfChanged(currentMqttState.xp2pInfo) -> {
                    log.debug("connect device to watch living")
                    videoStreamingRepository.connectP2P(
                        playMode = IotPlay.START_LIVE,
                        xp2pInfo = currentMqttState.xp2pInfo,
                        p2pName = currentMqttState.p2pName,
                        productKey = currentMqttState.p2pProduct,
                        devicePin = deviceSerial,
                        p2pPassword = lock.p2PInfoResponse?.info?.p2pPassword ?: "",
                    )
                }

                else -> {
                    log.debug("same p2p info, ignore")
                }
            }

            else -> {
                // Other MQTT events are only logged.
                log.debug("needn't handle the event {}", currentMqttState)
            }
        }
    }

    /**
     * Most callbacks are empty. Those that act hand state changes to viewModelScope instead of
     * changing state inside the callback; the rest only log analytics or return resources.
     */
    private fun getLockOperationListener(): LockOperationListener {
        return object : LockOperationListener {
            override fun onCheckNestStatus(lockAction: LockAction) {}
            override fun onCheckPendingDoorPositionSensor() {}

            override fun onCheckPendingKeypad() {}
            override fun onDisplayText(text: String) {}

            override fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode) {}

            override fun onSaveDeviceLocation(lock: Lock, entered: Boolean?) {}
            override fun scheduleForceUnlockPopup(enable: Boolean, newLockStatus: LockStatus) {}
            override fun onTransportTypeChange(usingVenus: Boolean) {
                // Runs on the injected dispatcher instead of inline in the callback.
                viewModelScope.launch(dispatcher) { handleTransportTypeChange(usingVenus) }
            }

            override fun onEvent(newLockStatus: LockStatus, newDoorState: DoorState, isRemoteEvent: Boolean) {
                log.info("receive event, get new lock status: $newLockStatus, new door state: $newDoorState, isRemoteEvent: $isRemoteEvent")

                // The first status in ACTIVE_STATUSES logs a successful connecting duration, and
                // the first in ERROR_STATUSES logs a failed one. A status in neither set leaves
                // the measurement pending.
                if (!connectingDurationLogged) {
                    if (ACTIVE_STATUSES.contains(newLockStatus)) {
                        connectingDurationLogged = true
                        VideoStreamingAnalytic.logVideoStreamingPageDuration(
                            onPage = VideoStreamingPageTracking.VIDEO_STREAMING_PAGE,
                            onEvent = EventId.VIDEO_STREAMING_LOCK_CONNECTING_DURATION,
                            isSuccess = true,
                        )
                    } else if (ERROR_STATUSES.contains(newLockStatus)) {
                        connectingDurationLogged = true
                        VideoStreamingAnalytic.logVideoStreamingPageDuration(
                            onPage = VideoStreamingPageTracking.VIDEO_STREAMING_PAGE,
                            onEvent = EventId.VIDEO_STREAMING_LOCK_CONNECTING_DURATION,
                            isSuccess = false,
                        )
                    }
                }

                // Every event updates lock and door state, whether or not it was logged.
                viewModelScope.launch(dispatcher) { handleLockEvent(newLockStatus, newDoorState) }
            }

            /**
             * Resources come from the application object, not from an activity.
             */
            override fun getResources(): Resources = Luna.app.resources

            override fun onBridgeOperationSuccess(bridge: Bridge) {}
            override fun onPerformLockOperation(lockAction: LockAction, isFromAuthenticationResult: Boolean) {}
            override fun linkedOperationEvent(lockStatus: LockStatus, linkedLockId: String, linkedOperationError: Boolean) {}
            override fun onUpdateUIWithLock(hasAccessNow: Boolean, nextAccessTime: String) {}
            /**
             * The status passed with the failure picks a lock or unlock failure event. Other
             * statuses log nothing.
             */
            override fun onRemoteOperationFailed(lockStatus: LockStatus?, lock: Lock) {
                when (lockStatus) {
                    LockStatus.LOCKED -> VideoStreamingAnalytic.logEventButtonClicked(
                        onEvent = EventId.VIDEO_STREAMING_LOCK_OPERATION_FAILED,
                    )

                    LockStatus.UNLOCKED -> VideoStreamingAnalytic.logEventButtonClicked(
                        onEvent = EventId.VIDEO_STREAMING_UNLOCK_OPERATION_FAILED,
                    )

                    else -> { /* Do nothing */ }
                }
            }

            override fun onBluetoothOperationSuccess(lock: Lock) {}
            override fun onBluetoothConnectionFailure(result: String, errorString: String) {
                // This callback carries no status, so the current UI lock status picks the event,
                // and the error string is attached.
                when (mutableUiState.value.lockStatus.lockStatus) {
                    LockStatus.LOCKED -> VideoStreamingAnalytic.logEventButtonClicked(
                        onEvent = EventId.VIDEO_STREAMING_LOCK_OPERATION_FAILED,
                        errorMessage = errorString,
                    )
                    LockStatus.UNLOCKED -> VideoStreamingAnalytic.logEventButtonClicked(
                        onEvent = EventId.VIDEO_STREAMING_UNLOCK_OPERATION_FAILED,
                        errorMessage = errorString,
                    )
                    else -> { /* do nothing */
                    }
                }
            }

            override fun showAuthenticationRequiredPrompt(operation: AuthenticationOperation) {
                // Launched with viewModelScope's own dispatcher, not the injected IO dispatcher.
                viewModelScope.launch { showAuthenticationRequired(operation) }
            }

            override fun startAuthenticationIntent(intent: Intent) {
                viewModelScope.launch { launchAuthenticationIntent(intent) }
            }

            override fun showKeyExchangeDialog() {}
            override fun showRepairFlow(enable: Boolean) {}

            override fun onManageBatteryNotification() {}

            override fun onUnitySettings(unitySettings: UnitySettings) {}
        }
    }

    /**
     * The screen observes authenticationOperation to show the prompt.
     */
    private fun showAuthenticationRequired(operation: AuthenticationOperation) {
        mutableUiState.update { it.copy(authenticationOperation = operation) }
    }

    /**
     * Kept in state until authenticationRequestResult clears it.
     */
    private fun launchAuthenticationIntent(intent: Intent) {
        mutableUiState.update { it.copy(authenticationIntent = intent) }
    }

    /**
     * Releases the video before forcing the controller to disconnect, then lets the base class
     * finish.
     */
    override fun onCleared() {
        videoStreamingRepository.releaseVideo()
        seamlessController?.forcefulDisconnect()
        super.onCleared()
    }

    private fun onPlayerReady() {
        log.debug("player is ready")
    }

    /**
     * Only status 3 is acted on. It ends first-load mode, cancels the watchdog and hides the
     * loaders. The counter starts only when timeLiving is -1, so a repeated status 3 does not add
     * a second timer.
     */
    @VisibleForTesting
    fun onVideoStatusChange(status: Int) {
        log.debug("video status is $status")
        if (status == 3) {
            firstLoad = false
            autoStopJob?.cancel()
            mutableUiState.update {
                it.copy(isShowTryLoading = false, isShowLoadingView = false, isReconnecting = false)
            }
            if (uiState.value.timeLiving == -1) {
                startCalculateLivingTime()
            }
            // Example: the UI says talking but the repository stopped talking during a reconnect.
            // checkMicrophone with isRetry true reaches toggleTalk's retry branch, which starts
            // talking again.
            if (uiState.value.isTalking != videoStreamingRepository.isTalking) {
                checkMicrophone(isRetry = true)
            }
        }
    }

    @VisibleForTesting
    fun onVideoDestroy() {
        // Called by the player when its video is destroyed.
        videoStreamingRepository.releaseVideo()
    }

    /**
     * Recomputes the connection from the existing seamless and connecting flags plus the new
     * transport flag, inside one update.
     */
    private fun handleTransportTypeChange(usingVenus: Boolean) {
        mutableUiState.update {
            val connectionStatus = connectionStatus(it.lockStatus.isSeamless, it.lockStatus.isConnecting, usingVenus)
            it.copy(
                lockStatus = it.lockStatus.copy(
                    usingVenus = usingVenus,
                    connection = connectionStatus,
                ),
            )
        }
    }

    /**
     * Seamless wins first, and inside it connecting beats remote. Examples: seamless, not
     * connecting, usingVenus gives SEAMLESS_REMOTE; not seamless, not usingVenus gives REMOTE_OFF.
     */
    private fun connectionStatus(
        isSeamless: Boolean,
        isConnecting: Boolean,
        usingVenus: Boolean,
    ) = when {
        isSeamless -> when {
            isConnecting -> ConnectionStatus.SEAMLESS_CONNECTING
            usingVenus -> ConnectionStatus.SEAMLESS_REMOTE
            else -> ConnectionStatus.SEAMLESS_BLE
        }
        usingVenus -> ConnectionStatus.REMOTE_ON
        else -> ConnectionStatus.REMOTE_OFF
    }

    /**
     * Re-enables the lock circle that operateLock disabled, so each lock event allows the next
     * tap.
     */
    private fun handleLockEvent(eventLockStatus: LockStatus, eventDoorState: DoorState) {
        mutableUiState.update {
            it.copy(
                lockStatus = it.lockStatus.copy(
                    lockStatus = eventLockStatus,
                    doorStatus = eventDoorState,
                ),
                lockCircleClickable = true,
            )
        }
    }

    /**
     * If the lock has not loaded yet, this only starts another load and returns; the caller must
     * call again. Otherwise it picks the locale lists, captures the serial, clears the last xp2p
     * info and starts collecting MQTT and P2P events.
     */
    fun initVideoStream() {
        if (::lock.isInitialized) {
            // Example: a French locale with no country gives "fr-", which matches no entry, so the
            // en-US lists are used.
            val localeTag = getLocaleTag()

            quickMessage = lock.capabilities?.quickMessage?.firstOrNull { it.languageCode == localeTag }
                ?.quickMessages ?: lock.capabilities?.quickMessage?.firstOrNull { it.languageCode == "en-US" }?.quickMessages
            voiceChangerPitches = lock.capabilities?.voiceChangerPitch?.firstOrNull { it.languageCode == localeTag }
                ?.voiceChangerPitches ?: lock.capabilities?.voiceChangerPitch?.firstOrNull { it.languageCode == "en-US" }?.voiceChangerPitches
            defaultQuickMessages = lock.capabilities?.quickMessage?.firstOrNull { it.languageCode == "en-US" }?.quickMessages
            defaultVoiceChangerPitches = lock.capabilities?.voiceChangerPitch?.firstOrNull { it.languageCode == "en-US" }?.voiceChangerPitches

            // Pitches reach the menu state only when a list exists; otherwise the previous menu
            // pitches stay.
            voiceChangerPitches?.let { vcps ->
                mutableUiState.update { it.copy(menuVoiceChangerItems = vcps) }
            }

            // A lock without a remote device gets an empty serial, so serial-filtered MQTT
            // failures will not match it.
            deviceSerial = lock.remoteDevice?.serialNumber ?: ""
            // Cleared so the first WakeUpDeviceSuccess after this call connects P2P.
            lastXp2pInfo = null
            // Each event is stored before it is handled, so a later retry replays the most recent
            // one. These collectors live in viewModelScope until the ViewModel is cleared.
            videoStreamingRepository.mqttResponseFlow
                .onEach {
                    lastMqttEvent = it
                    handleMqttState(it)
                }
                .launchIn(viewModelScope)

            videoStreamingRepository.p2PStateFlow
                .onEach { handleIotCallback(it) }
                .launchIn(viewModelScope)
        } else {
            initLock()
        }
    }

    /**
     * The timer runs on its own thread, ticking every 1000 ms from the start. It publishes sec and
     * then increments it, so the first value is 0 and about three seconds later it shows 3. The
     * increment stops at Int.MAX_VALUE.
     */
    private fun startCalculateLivingTime() {
        var sec = 0
        livingTimer = timer(period = 1000L) {
            mutableUiState.update { it.copy(timeLiving = sec) }
            if (sec < Int.MAX_VALUE) sec++
        }
    }

    /**
     * Returns true and records the info when it differs from the last one. With null stored, any
     * info counts as new.
     */
    private fun updateP2PInfoIfChanged(xp2pInfo: String): Boolean {
        return if (lastXp2pInfo == xp2pInfo) false else {
            lastXp2pInfo = xp2pInfo
            true
        }
    }

    fun resetOperationError() {
        mutableUiState.update { it.copy(operationError = null) }
    }

    /**
     * Shows the hint for 5 seconds, then marks it finished. If the watchdog or stopLiveService
     * cancels the job first, networkHint stays true and isNetworkHintFinished stays false.
     */
    fun flashNetworkHint() {
        retryJob = viewModelScope.launch(dispatcher) {
            mutableUiState.update { it.copy(networkHint = true) }
            delay(5.seconds)
            mutableUiState.update { it.copy(networkHint = false, isNetworkHintFinished = true) }
        }
    }

    /**
     * Shows the notice view for 5 seconds. The job is not stored, so stopLiveService does not
     * cancel it.
     */
    fun flashLoading() {
        viewModelScope.launch(dispatcher) {
            mutableUiState.update { it.copy(isShowNoticeView = true) }
            delay(5.seconds)
            mutableUiState.update { it.copy(isShowNoticeView = false) }
        }
    }

    /**
     * Stops everything and leaves the error view up, so playback only resumes through
     * retryInitVideoStream.
     */
    fun pauseVideoStreaming() {
        log.debug("app is pause, clear all")
        stopLiveService()
        mutableUiState.update {
            it.copy(
                isShowTryLoading = false,
                isShowLoadingView = false,
                isShowErrorView = true,
                timeLiving = -1,
                isShowNoticeView = false,
            )
        }
    }

    /**
     * Same teardown as pause, triggered by lost network.
     */
    fun networkUnavailable() {
        log.debug("network is Unavailable")
        stopLiveService()
        mutableUiState.update {
            it.copy(
                isShowTryLoading = false,
                isShowLoadingView = false,
                isShowErrorView = true,
                timeLiving = -1,
                isShowNoticeView = false,
            )
        }
    }

    /**
     * The player reports ready, status and destroy through these references. Status changes drive
     * onVideoStatusChange.
     */
    fun initVideoPlayer(textureView: TextureView) {
        videoStreamingRepository.initVideoPlayer(
            textureView = textureView,
            playerReadyListener = ::onPlayerReady,
            videoStatusListener = ::onVideoStatusChange,
            videoDestroyListener = ::onVideoDestroy,
        )
    }

    /**
     * Resets the xp2p info and counter, shows try-loading and re-arms the watchdog before
     * reconnecting. If connectMQTT returns true, the event is treated as ConnectedMQTT and the
     * device is woken. Otherwise the last MQTT event is replayed in retry mode; for example, a
     * stored DeviceOffline wakes the device again.
     */
    fun retryInitVideoStream() {
        lastXp2pInfo = null
        livingTimer?.cancel()
        mutableUiState.update {
            it.copy(
                isShowTryLoading = true,
                isShowLoadingView = false,
                isShowErrorView = false,
                timeLiving = -1,
                isShowNoticeView = false,
            )
        }
        scheduleServiceStop()
        viewModelScope.launch(dispatcher) {
            val connectionResult = videoStreamingRepository.connectMQTT()
            val event = if (connectionResult) XmMqttEvent.ConnectedMQTT else lastMqttEvent
            handleMqttState(event, true)
        }
    }

    fun resetIsFinishedQuickReply() {
        mutableUiState.update { it.copy(isFinishedQuickReply = false) }
    }

    fun resetIsShowMenuPopup() {
        mutableUiState.update { it.copy(isShowMenuPopup = false) }
    }

    /**
     * Cancels the watchdog, counter and hint job before stopping the service. The UI state is left
     * unchanged here.
     */
    fun stopLiveService() {
        autoStopJob?.cancel()
        livingTimer?.cancel()
        retryJob?.cancel()
        videoStreamingRepository.stopService()
    }

    /**
     * Until a pitch has been changed, the item is always "off". After that it shows the chosen
     * pitch from the locale list, and pitch 0 is shown with mIsOn false. A chosen pitch missing
     * from the list falls back to the "off" item.
     */
    fun getVoiceChangerControlItem(): VideoStreamControlItem {
        return if (voiceChangerPitchChanged) {
            voiceChangerPitches?.firstOrNull { it.pitch == mutableUiState.value.chosenVoiceChangerPitch }?.let {
                VideoStreamControlItem(mIcon = it.icon, mDisplayText = it.displayText, mIsOn = it.pitch != 0)
            } ?: run {
                VideoStreamControlItem(mIconRes = Icons.VOICE_CHANGE_OFF, mName = R.string.video_stream_voice_changer_off)
            }
        } else {
            VideoStreamControlItem(mIconRes = Icons.VOICE_CHANGE_OFF, mName = R.string.video_stream_voice_changer_off)
        }
    }

    /**
     * Indices that match no MenuIndex entry are ignored. The unlock item only opens the menu
     * popup; it does not operate the lock.
     */
    fun clickMenuItem(index: Int) {
        when (index) {
            MenuIndex.MENU_UNLOCK.index -> {
                VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_CLICK_LOCK)
                toggleMenuPopup()
            }

            MenuIndex.MENU_MIC_PHONE.index -> {
                // A user tap: not a retry, and the click is logged.
                checkMicrophone(false, true)
            }

            MenuIndex.MENU_VOICE_CHANGER.index -> {
                VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_CLICK_VOICE)
                loadVoiceChangerPitches()
            }

            MenuIndex.MENU_QUICK_REPLY.index -> {
                VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_CLICK_REPLY)
                loadQuickMessages()
            }
        }
    }

    /**
     * The first condition holds only when the UI says talking and this is not a retry; talk is
     * then stopped without checking the channel. Every other case shows the loading dialog and
     * checks the voice channel first. FAILED reports MIC_PHONE_ERROR, and any other non-success
     * reports OPERATION_ERROR.
     */
    @VisibleForTesting
    fun checkMicrophone(isRetry: Boolean = false, logClick: Boolean = false) {
        viewModelScope.launch(dispatcher) {
            if (mutableUiState.value.isTalking && (!mutableUiState.value.isTalking || !isRetry)) {
                toggleTalk(isRetry)
            } else {
                mutableUiState.update { it.copy(isLoadingDialog = true) }
                val vsChannelStatus = videoStreamingRepository.checkVsChannelStatus(CheckChannelType.VOICE)
                when (vsChannelStatus) {
                    ChannelStatus.SUCCESS -> {
                        toggleTalk(isRetry)
                    }

                    ChannelStatus.FAILED -> {
                        log.error("voice channel is maximum")
                        mutableUiState.update {
                            it.copy(
                                isLoadingDialog = false,
                                operationError = ErrorType.MIC_PHONE_ERROR,
                                menuItems = getMenuItems(),
                            )
                        }
                    }

                    else -> {
                        log.error("check voice channel error: ${vsChannelStatus.status}")
                        mutableUiState.update {
                            it.copy(
                                isLoadingDialog = false,
                                operationError = ErrorType.OPERATION_ERROR,
                                menuItems = getMenuItems(),
                            )
                        }
                    }
                }
            }
            // Logged after the toggle, so the event records the repository's talking state
            // afterwards.
            if (logClick) {
                VideoStreamingAnalytic.logEventButtonClicked(
                    onEvent = EventId.VIDEO_STREAMING_CLICK_MIC,
                    isTalking = videoStreamingRepository.isTalking,
                )
            }
        }
    }

    /**
     * Covers four cases. With retry, the repository is made to match the UI: talking restarts
     * talk, not talking stops it. Without retry, the UI state is flipped: talking stops talk, not
     * talking starts it. Any mismatch afterwards sets OPERATION_ERROR.
     */
    private fun toggleTalk(isRetry: Boolean) {
        if (mutableUiState.value.isTalking) {
            if (isRetry) {
                videoStreamingRepository.startTalk()
                if (!videoStreamingRepository.isTalking) {
                    log.error("start talk failed.")
                    mutableUiState.update { it.copy(operationError = ErrorType.OPERATION_ERROR) }
                }
            } else {
                if (videoStreamingRepository.isTalking) {
                    videoStreamingRepository.stopTalk()
                }
                if (videoStreamingRepository.isTalking) {
                    log.error("stop talk failed.")
                    mutableUiState.update { it.copy(operationError = ErrorType.OPERATION_ERROR) }
                }
            }
        } else {
            if (isRetry) {
                videoStreamingRepository.stopTalk()
                if (videoStreamingRepository.isTalking) {
                    log.error("stop talk failed.")
                    mutableUiState.update { it.copy(operationError = ErrorType.OPERATION_ERROR) }
                }
            } else {
                if (!videoStreamingRepository.isTalking) {
                    val talkResult = videoStreamingRepository.startTalk()
                    log.debug("talk $talkResult")
                }
                if (!videoStreamingRepository.isTalking) {
                    log.error("start talk failed.")
                    mutableUiState.update { it.copy(operationError = ErrorType.OPERATION_ERROR) }
                }
            }
        }

        // Whatever branch ran, the UI talking flag is taken from the repository, the menu is
        // rebuilt and the loading dialog is closed.
        mutableUiState.update {
            it.copy(
                isLoadingDialog = false,
                isTalking = videoStreamingRepository.isTalking,
                menuItems = getMenuItems(),
            )
        }
    }

    /**
     * lockCircleClickable debounces taps. It is cleared before the operation and set again by the
     * next lock event or a cancelled authentication. The current status picks the analytics event.
     */
    fun operateLock() {
        if (uiState.value.lockCircleClickable) {
            mutableUiState.update { it.copy(lockCircleClickable = false) }
            when (mutableUiState.value.lockStatus.lockStatus) {
                LockStatus.LOCKED -> VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_LOCK_ACTION_BAR_LOCK)
                LockStatus.UNLOCKED -> VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_LOCK_ACTION_BAR_UNLOCK)
                else -> {}
            }
            seamlessController?.operateLock()
        } else {
            log.debug("ignore operate lock click.")
        }
    }

    /**
     * Hides the popup, waits 100 ms, then shows it again with the messages, so the screen sees the
     * popup close and reopen. A null list reports an operation error instead.
     */
    fun loadQuickMessages() {
        viewModelScope.launch(dispatcher) {
            mutableUiState.update { it.copy(isLoadingDialog = true, isShowMenuPopup = false) }
            delay(100)
            val messages = quickMessage
            if (messages != null) {
                mutableUiState.update {
                    it.copy(
                        isLoadingDialog = false,
                        isShowMenuPopup = true,
                        menuQuickReplyItems = messages,
                    )
                }
            } else {
                mutableUiState.update {
                    it.copy(
                        isLoadingDialog = false,
                        operationError = ErrorType.OPERATION_ERROR,
                    )
                }
            }
        }
    }

    /**
     * Same close, wait and reopen sequence as loadQuickMessages, for the pitch list.
     */
    fun loadVoiceChangerPitches() {
        viewModelScope.launch(dispatcher) {
            mutableUiState.update { it.copy(isLoadingDialog = true, isShowMenuPopup = false) }
            delay(100)
            val pitches = voiceChangerPitches
            if (pitches != null) {
                mutableUiState.update {
                    it.copy(
                        isLoadingDialog = false,
                        isShowMenuPopup = true,
                        menuVoiceChangerItems = pitches,
                    )
                }
            } else {
                mutableUiState.update {
                    it.copy(
                        isLoadingDialog = false,
                        operationError = ErrorType.OPERATION_ERROR,
                    )
                }
            }
        }
    }

    /**
     * The loading dialog is set before the coroutine starts. The result is compared to true, so
     * both false and null count as failure. The analytics text comes from the en-US list.
     */
    fun setQuickReply(replyId: Int) {
        VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_QUICK_RESPONSE_LOADING)
        VideoStreamingAnalytic.logEventButtonClicked(
            onEvent = EventId.VIDEO_STREAMING_QUICK_RESPONSE_CLICK_ITEM,
            quickReplyMessage = defaultQuickMessages?.firstOrNull { it.replyId == replyId }?.text
        )
        mutableUiState.update { it.copy(isLoadingDialog = true, isFinishedQuickReply = false) }
        viewModelScope.launch {
            // Sends with the cached serial and product id, which stay empty until initVideoStream
            // and the first wake-up.
            if (videoStreamingRepository.sendQuickReply(deviceSerial, productId, replyId) == true) {
                mutableUiState.update {
                    it.copy(isLoadingDialog = false, isShowMenuPopup = false, isFinishedQuickReply = true)
                }
            } else {
                VideoStreamingAnalytic.logEventButtonClicked(onEvent = EventId.VIDEO_STREAMING_QUICK_RESPONSE_FAILED_POPUP)
                mutableUiState.update {
                    it.copy(
                        isLoadingDialog = false,
                        operationError = ErrorType.OPERATION_ERROR,
                        isFinishedQuickReply = false,
                    )
                }
            }
        }
    }

    /**
     * Clears the intent first so the screen does not launch it again. On RESULT_OK, a pending
     * operation runs only if it verifies against the loaded lock and is a RemoteOperation. A
     * cancelled result re-enables the lock circle.
     */
    fun authenticationRequestResult(resultCode: Int) {
        mutableUiState.update { it.copy(authenticationIntent = null) }
        if (resultCode == Activity.RESULT_OK) {
            val pendingOperation = seamlessController?.pendingAuthenticationOperation
            if (pendingOperation != null && pendingOperation.verifyLockAndTimeStamp(lock)) {
                log.debug("Authentication successful. Sending: $pendingOperation")
                when (val operation = pendingOperation.authenticationOperation) {
                    is AuthenticationOperation.RemoteOperation -> {
                        seamlessController?.performLockOperation(operation.lockAction, true)
                    }
                    else -> log.warn("Not intent operation: $operation")
                }
            } else {
                log.error("Authentication successful, but there is no pending remote operation")
            }
        } else {
            log.debug("Authentication cancelled")
            mutableUiState.update { it.copy(lockCircleClickable = true) }
        }
    }

    /**
     * Flags a change only when the pitch differs from the chosen one. If the repository throws,
     * the chosen pitch and menu stay as they were and an operation error is shown.
     */
    fun setVoiceChangerPitch(voiceChangerPitch: Int) {
        if (voiceChangerPitch != uiState.value.chosenVoiceChangerPitch) {
            voiceChangerPitchChanged = true
        }
        try {
            VideoStreamingAnalytic.logEventButtonClicked(
                onEvent = EventId.VIDEO_STREAMING_VOICE_CLICK_ITEM,
                pitchMessage = defaultVoiceChangerPitches?.firstOrNull { it.pitch == voiceChangerPitch }?.text
            )
            videoStreamingRepository.voiceChangerPitch(voiceChangerPitch)
            mutableUiState.update { it.copy(chosenVoiceChangerPitch = voiceChangerPitch) }
            // This is a separate update because getVoiceChangerControlItem reads
            // mutableUiState.value. Inside the previous update, the new pitch would not be visible
            // yet.
            mutableUiState.update { it.copy(menuItems = getMenuItems()) }
        } catch (e: Exception) {
            log.error("voice changer error $e")
            mutableUiState.update { it.copy(operationError = ErrorType.OPERATION_ERROR) }
        }
    }

    /**
     * Four items in a fixed order: unlock, mic, voice changer, quick reply. The mic shows talking
     * only when checkTalking is true and the repository reports talking.
     */
    @VisibleForTesting
    fun getMenuItems(checkTalking: Boolean = true) = listOf(
        VideoStreamControlItem(mIconRes = Icons.PADLOCK_CLOSED, mName = R.string.main_lock_details_unlock),
        if (checkTalking && videoStreamingRepository.isTalking) {
            VideoStreamControlItem(mIconRes = Icons.MIC, mName = R.string.video_stream_talking, mIsOn = true)
        } else {
            VideoStreamControlItem(mIconRes = Icons.MIC_SLASH, mName = R.string.main_toolbar_microphone)
        },
        getVoiceChangerControlItem(),
        VideoStreamControlItem(mIconRes = Icons.QUICK_REPLY, mName = R.string.video_stream_quick_reply),
    )

    /**
     * Joins the default locale's language and country with a dash, for example "en-US".
     */
    fun getLocaleTag(): String {
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }

    /**
     * Always ends with the popup shown. If it is already open, it is hidden for 100 ms first so
     * observers see a fresh change.
     */
    fun toggleMenuPopup() {
        viewModelScope.launch(dispatcher) {
            if (mutableUiState.value.isShowMenuPopup) {
                mutableUiState.update { it.copy(isShowMenuPopup = false) }
                delay(100)
            }
            mutableUiState.update { it.copy(isShowMenuPopup = true) }
        }
    }

    companion object {
        const val DELAY_TIME = 5000L

        val log: Logger = LoggerFactory.getLogger(VideoStreamViewModel::class.java.simpleName)

        /**
         * Statuses that count as a successful connection when logging the connecting duration.
         */
        private val ACTIVE_STATUSES = EnumSet.of(
            LockStatus.PENDING_UNLOCKED,
            LockStatus.PENDING_LOCKED,
            LockStatus.PENDING_UNLATCHED,
            LockStatus.UNLOCKING,
            LockStatus.UNLOCKED,
            LockStatus.LOCKED,
            LockStatus.LOCKING,
            LockStatus.UNLATCHED,
            LockStatus.UNLATCHING,
            LockStatus.PENDING_SECURE,
            LockStatus.SECUREING,
            LockStatus.SECURE,
            LockStatus.PASSAGEING,
        )

        /**
         * Statuses that count as a failed connection when logging the connecting duration.
         */
        private val ERROR_STATUSES = EnumSet.of(
            LockStatus.UNKNOWN,
            LockStatus.LOCK_IN_USE,
            LockStatus.NEEDS_CALIBRATION,
            LockStatus.FAILED_GENERIC,
            LockStatus.FAILED_ERROR_LOCK_JAMMED,
            LockStatus.FAILED_NOT_AUTHORIZED,
            LockStatus.FAILED_BLUETOOTH_OUT_OF_RANGE,
            LockStatus.FAILED_BLUETOOTH_DISABLED,
            LockStatus.FAILED_BLUETOOTH_ERROR,
            LockStatus.FAILED_BRIDGE_ERROR_BRIDGE_UNAVAILABLE,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_UNAVAILABLE,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_LOW_BATTERY,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_OVERHEATED,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_JAMMED,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_POSITION_AMBIGUOUS,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_DISCONNECTED,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_FAILURE,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_COMMUNICATION_FAILURE,
            LockStatus.FAILED_BRIDGE_PRECONDITION_FAILURE,
        )
    }
}
