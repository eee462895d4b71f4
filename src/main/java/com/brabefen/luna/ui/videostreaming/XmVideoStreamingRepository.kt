/*
 * Wraps the vendor P2P video SDK and MQTT client for one app-wide repository: it connects devices
 * over P2P, controls the player, talk and audio, and sends commands over MQTT. P2P callbacks are
 * pushed in through postCallback and come out through p2PStateFlow. MQTT listener events come out
 * through mqttResponseFlow, which first runs connectMQTT to fetch and apply the vendor config. The
 * request methods collect that flow and send their command only once the connection is reported,
 * then wait for the matching response under APP_CONTROL_TIMEOUT.
 */
package com.brabefen.luna.ui.videostreaming

import android.view.TextureView
import com.brabefen.luna.dagger.ApplicationScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.p2pinfo.ChannelStatusResponseList
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.google.gson.Gson
import com.xm.xm_mqtt.XmMqttManager
import com.xm.xm_mqtt.bean.XmExpands
import com.xm.xm_mqtt.bean.XmWakeBean
import com.jalvivia.xm_audio.bean.AudioParams
import com.jalvivia.xm_audio.bean.AudioSourceType
import com.jalvivia.xm_iot_sdk.IotManager
import com.jalvivia.xm_iot_sdk.bean.IotConfig
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.transformWhile
import org.slf4j.LoggerFactory

/**
 * Scopes and dispatcher are injected; the SDK managers are process-wide singletons, so every
 * instance drives the same player and MQTT connection.
 */
class XmVideoStreamingRepository @Inject constructor(
    @ApplicationScope val applicationScope: CoroutineScope,
    @IODispatcher val ioDispatcher: CoroutineDispatcher,
    val brabeFenAPIClientWrapper: BrabeFenAPIClientWrapper
) {
    internal val mqttManager: XmMqttManager = XmMqttManager.get()
    private val iotManager: IotManager = IotManager.getInstance()
    /**
     * Has no replay and no buffer, so data emitted while nobody collects p2PStateFlow is dropped,
     * and emit suspends until every current collector has taken it.
     */
    private val p2pState = MutableSharedFlow<IotCallbackData>()

    companion object {
        internal val logger = LoggerFactory.getLogger(XmVideoStreamingRepository::class.java.simpleName)
        internal val APP_CONTROL_TIMEOUT: Duration = 10.seconds

        // Lives in the companion, so it is shared by every instance; when true, connectMQTT
        // returns at once without asking the API again.
        internal var configReady = false
    }

    fun setLog(isLog: Boolean) {
        iotManager.setLog(isLog)
    }

    fun postCallback(data: IotCallbackData) {
        // Emitting in a new coroutine keeps the caller from suspending while slow collectors take
        // the data.
        applicationScope.launch { p2pState.emit(data) }
    }

    fun initVideoPlayer(
        textureView: TextureView,
        playerReadyListener: () -> Unit,
        videoStatusListener: (Int) -> Unit,
        videoDestroyListener: () -> Unit
    ) {
        IotManager.getInstance().initPlayer(textureView, VideoPlayerListener(playerReadyListener, videoStatusListener, videoDestroyListener))

        val audioParams = AudioParams().apply {
            audioSource = AudioSourceType.VOICE_COMMUNICATION
            audioSource = AudioSourceType.MIC
            lv_target_dbfs = 5
            lv_compression_gain_db = 50
            aec = false
            aecm = false
            isApm = false
        }

        IotManager.getInstance().setAudioParams(audioParams, 16000)
    }

    /**
     * startTime and endTime default to empty and are handed unchanged to ConnectP2PCallback
     * together with playMode and this repository.
     */
    fun connectP2P(
        playMode: IotPlay,
        xp2pInfo: String,
        p2pName: String,
        productKey: String,
        devicePin: String,
        p2pPassword: String,
        startTime: String = "",
        endTime: String = ""
    ) {
        val iotConfig = IotConfig().apply {
            this.xp2p_info = xp2pInfo
            this.device_name = p2pName
            this.product_id = productKey
            this.username = devicePin
            this.password = p2pPassword
        }

        val callback = ConnectP2PCallback(playMode, this, startTime, endTime)

        // Both SDK calls run in order inside one main-thread coroutine, so any running service is
        // stopped before the new connection starts.
        applicationScope.launch(Dispatchers.Main) {
            iotManager.stopService()
            iotManager.startConnect(iotConfig, callback)
        }
    }

    val playerController: IotManager get() = iotManager

    /**
     * Delegates to sendAppControlRequest, passing this repository along with the target device and
     * request.
     */
    internal fun connectedAction(expands: XmExpands, request: AppControlRequest) =
        sendAppControlRequest(this, expands, request)

    fun releaseVideo() {
        iotManager.release()
    }


    /** ------ Device Communication, Wake Up ----- **/

    fun wakeUpDevice(
        mode: WakeUpDeviceMode,
        deviceSerial: String,
        productId: String,
        p2pName: String,
        p2pProduct: String,
        wakeKey: String
    ) {
        val wakeInfo = XmWakeBean()
        wakeInfo.setMode(mode.mode)
        wakeInfo.setSn(deviceSerial)
        wakeInfo.setProductId(productId)
        wakeInfo.setP2p_name(p2pName)
        wakeInfo.setP2p_product(p2pProduct)
        wakeInfo.setWakeKey(wakeKey)

        XmMqttManager.get().wakeupMode(wakeInfo)
    }


    /** ------- p2p and mqtt ------ **/

    val isLiving: Boolean get() = iotManager.isLiving

    fun startLive(): Int = iotManager.startLive()

    fun stopStream(): Int = iotManager.stopStream()

    /**
     * Both pause and resume target the player and the device P2P link by default and return the
     * SDK's integer result.
     */
    fun pauseVideo(videoBackActionType: VideoBackActionType = VideoBackActionType.PLAYER_AND_DEVICE_P2P): Int =
        iotManager.pause(videoBackActionType.type)

    fun resumeVideo(
        videoBackActionType: VideoBackActionType = VideoBackActionType.PLAYER_AND_DEVICE_P2P
    ): Int = iotManager.start(videoBackActionType.type)


    /**
     * Returns true only when the config is already ready or was applied; an API failure is logged
     * and yields false.
     */
    suspend fun connectMQTT(): Boolean {

        // check if the config is already loaded
        if (configReady) {
            return true
        }

        val apiResult = brabeFenAPIClientWrapper.getXmConfig("android", listOf("xunmei:sdk"))

        return when (apiResult) {
            is AuResult.Failure -> {
                logger.error("get xm config Error: ${apiResult.error}")
                false
            }

            is AuResult.Success -> {
                // Applying the fetched keys happens on the main thread, and the result of
                // configure() becomes the return value.
                withContext(Dispatchers.Main) {
                    VendorKeyConfigurator(apiResult, this@XmVideoStreamingRepository).configure()
                }
            }
        }
    }

    // Starts sharing with the first collector and ends it for good once the last one leaves.
    private val untilLastCollectorLeaves = object : SharingStarted {
        // Trace for counts 0, 1, 2, 0: the first 0 emits nothing and keeps going, 1 and 2 emit
        // START, and the last 0 emits STOP and returns false, ending the command flow so sharing
        // is never restarted.
        override fun command(subscriptionCount: StateFlow<Int>): Flow<SharingCommand> {
            var started = false
            return subscriptionCount.transformWhile { count ->
                if (count > 0) {
                    started = true
                    emit(SharingCommand.START)
                } else if (started) {
                    emit(SharingCommand.STOP)
                }
                count > 0 || !started
            }
        }
    }

    /*
     * Shares MQTT events from a single listener while there are subscribers, without replay
     */
    val mqttResponseFlow: SharedFlow<XmMqttEvent> get() {
        // Every call builds a new shared flow, so sharing happens only among collectors of the
        // returned instance. Sharing stops, and its coroutine ends, as soon as the last collector
        // leaves, which removes the listener; a later access re-runs connectMQTT and registers
        // a fresh listener.
        return callbackFlow {
            // The listener gets this producer scope so MQTT callbacks can send events straight
            // into the flow.
            val listener = XmMqttResponseListener(this@XmVideoStreamingRepository, this)
            // A config failure is reported as ConfigError, but the listener is still registered.
            if (!connectMQTT()) {
                trySend(XmMqttEvent.ConfigError)
            }

            logger.debug("add mqtt listener")
            mqttManager.addXmMqttListener(listener)
            // A connection made before this listener was added is reported at once, so onConnected
            // actions still run.
            if (mqttManager.isConnected) trySend(XmMqttEvent.ConnectedMQTT)
            // Keeps the producer alive until sharing stops; cancelling it removes the listener.
            awaitClose {
                logger.debug("remove mqtt listener")
                mqttManager.removeXmMqttListener(listener)
            }
        }.shareIn(applicationScope, untilLastCollectorLeaves, replay = 0)
    }

    // Runs the action once the MQTT connection is reported, passing all events through
    fun SharedFlow<XmMqttEvent>.onConnected(action: suspend () -> Unit): Flow<XmMqttEvent> =
        transform { event ->
            if (event is XmMqttEvent.ConnectedMQTT) {
                // The action finishes before the event is passed downstream, and it runs again for
                // every ConnectedMQTT event.
                action()
            }
            emit(event)
        }

    val p2PStateFlow: SharedFlow<IotCallbackData> get() {
        // Gives callers a read-only view so only postCallback can emit.
        return p2pState.asSharedFlow()
    }

    suspend fun checkVsChannelStatus(checkType: CheckChannelType): ChannelStatus {
        // The SDK call blocks, so it runs on the IO dispatcher.
        return withContext(ioDispatcher) {
            val channelStatusJson = iotManager.sendCommandRequestSync(checkType.type)
            logger.debug("channel status is: $channelStatusJson")
            // A null or empty reply, a parse error, an empty list or a status code with no
            // matching ChannelStatus each give UNKNOWN. Only the first list entry is checked, so a
            // status equal to an entry's status value picks that entry.
            val listStatusChannel = channelStatusJson?.let {
                if (it.isEmpty()) ChannelStatus.UNKNOWN
                else {
                    try {
                        Gson().fromJson(it, ChannelStatusResponseList::class.java)!!
                            .firstOrNull()?.let { response ->
                                ChannelStatus.entries.firstOrNull { status -> status.status == response.status }
                                    ?: ChannelStatus.UNKNOWN
                            } ?: ChannelStatus.UNKNOWN
                    } catch (e: Exception) {
                        ChannelStatus.UNKNOWN
                    }
                }
            }

            listStatusChannel ?: ChannelStatus.UNKNOWN
        }
    }

    /**
     * Null means no matching reply arrived in time, since the shared flow never completes on its
     * own.
     */
    suspend fun sendQuickReply(sn: String, productId: String, replyId: Int): Boolean? {
        return withContext(ioDispatcher) {
            XmExpands().apply {
                setSn(sn)
                setProductId(productId)
            }.let {
                // Suspends until a QuickReply matching this sn arrives, returning null if none
                // arrives within APP_CONTROL_TIMEOUT.
                withTimeoutOrNull(APP_CONTROL_TIMEOUT) {
                    // The reply is sent from inside the collector after it has subscribed, so a
                    // fast response cannot be missed.
                    mqttResponseFlow.onConnected(
                        SendQuickReplyAction(this@XmVideoStreamingRepository, it, replyId)
                    )
                        .filterIsInstance<XmMqttEvent.CommandResponse.QuickReply>()
                        .firstOrNull(QuickReplyMatcher(sn))?.isSuccess()
                }
            }
        }
    }

    /**
     * Unlike sendQuickReply, this uses withTimeout, so running out of time throws
     * TimeoutCancellationException and does not return null.
     */
    suspend fun setLingerParam(requestParams: AppControlRequest.Linger): Boolean? =
        withContext(ioDispatcher) {
            // LingerSender is the block run under the timeout, given this repository, the expected
            // response type and the request.
            withTimeout(
                APP_CONTROL_TIMEOUT,
                LingerSender(
                    this@XmVideoStreamingRepository,
                    XmMqttEvent.CommandResponse.AppControl.Linger::class,
                    requestParams
                )
            )
        }?.isSuccess()

    // audio
    fun startTalk(): Int = iotManager.startTalk()

    /**
     * Returns the SDK's integer result, as startTalk does.
     */
    fun stopTalk(): Int = iotManager.stopTalk()

    /**
     * The pitch value goes to the SDK unchanged.
     */
    fun voiceChangerPitch(voiceChangerPitch: Int) {
        iotManager.voiceChangerPitch(voiceChangerPitch)
    }

    /**
     * connectP2P also calls this before each new connection.
     */
    fun stopService(): Int = iotManager.stopService()

    /**
     * Read from the SDK on every access.
     */
    val isTalking: Boolean get() = iotManager.isTalking
}
