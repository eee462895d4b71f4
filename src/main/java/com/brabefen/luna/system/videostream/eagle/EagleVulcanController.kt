/*
 * Drives one live video session for a camera by coordinating a signaling channel and a WebRTC peer
 * connection. startPeerConnection resets the attempt count and reconnects signaling with a fresh
 * client id and fresh endpoints, then starts the peer client. The peer client's callbacks lead to
 * initiateCall, and after that SDP and ICE candidates are relayed between the peer client and the
 * signaling client. Timers in timerScope watch each stage; when one fires or ICE fails,
 * checkForReconnect gates a single sessionReconnect. setEventListener must be called before any
 * callback reaches events.
 */
package com.brabefen.luna.system.videostream.eagle

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.cameras.livestream.LivestreamPerfTrace
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.system.videostream.DoorbellStreamController
import com.brabefen.luna.system.videostream.DoorbellStreamMetrics
import com.brabefen.luna.system.videostream.eagle.signaling.KinesisEndpointsResolver
import com.brabefen.luna.system.videostream.eagle.signaling.KinesisSignalingClient
import com.brabefen.luna.system.videostream.eagle.signaling.SignalServerInfo
import com.brabefen.luna.system.videostream.vulcan.PeerConnectionClient
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.quabevan.util.ThreadUtil
import jakarta.websocket.CloseReason
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.IceCandidate
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.VideoSink

/**
 * Controls the Kinesis signaling client and WebRTC peer client, which establishes connections to live video service.
 */
class EagleVulcanController(
    private val camera: Doorbell,
    dispatcher: CoroutineDispatcher,
    private val peerClient: PeerConnectionClient,
    private val endpointsResolver: KinesisEndpointsResolver
) : KinesisSignalingClient.Events, PeerConnectionClient.Events, DoorbellStreamController {

    /**
     * Builds controllers from the injected dispatcher and resolver, giving each one a new
     * PeerConnectionClient.
     */
    class Factory @Inject constructor() {
        @Inject
        lateinit var dispatcher: CoroutineDispatcher

        @Inject
        lateinit var endpointsResolver: KinesisEndpointsResolver

        fun create(camera: Doorbell): EagleVulcanController {
            return EagleVulcanController(
                camera,
                dispatcher,
                PeerConnectionClient(),
                endpointsResolver
            ).apply {
                // signalingClient is lateinit and most methods use it, so it is built here before
                // the controller is returned; this controller is passed as its event receiver.
                createSignalingClient()
            }
        }
    }

    /**
     * Listener for the session owner. sessionReconnect calls onShouldReconnect when another
     * attempt is allowed, and onError with true when it gives up.
     */
    interface Events {
        fun onConnection()
        fun onConnectionClosed()
        fun onCustomEvent(customEvent: String?)
        fun onDebugMessage(message: String?)
        fun onError(description: String?, closingError: Boolean)
        fun onReconnecting()
        fun onRTCStats(rtcStatsReport: RTCStatsReport)
        fun onShouldReconnect()
    }

    companion object {
        const val MILLIS_PER_SECOND = 1 * 1000
        const val DEFAULT_CONNECTION_TIMEOUT_SECS = 35
        // Default value for connection max attempts.
        const val DEFAULT_CONNECTION_MAX_ATTEMPTS = 3

        /**
         * Timeout that we wait with partial/incomplete ICE candidates before sending what we have.
         */
        const val ICE_FLUSH_TIMEOUT_SECS = 10L

        /**
         * Timeout that we wait for the answer sdp before considering a re-connect.
         */
        const val REMOTE_SDP_TIMEOUT_SECS = 35L
        /**
         * Seconds after a local answer is sent before scheduleSdpAckCheck forces a reconnect,
         * unless onIceConnected cancels it first.
         */
        const val SDP_ACK_TIMEOUT_SEC = 10L
        /**
         * Seconds allowed between ICE connecting and the first rendered frame before a reconnect
         * for video timeout.
         */
        const val VIDEO_BUFFERING_TIMEOUT_SECONDS = 10L

        const val CLEAR_DEBUG_MESSAGES = "CLEAR_DEBUG_MESSAGES"
        const val EVENT_CONNECTION_TIMEOUT = "EVENT_CONNECTION_TIMEOUT"
        const val EVENT_ICE_FAILED = "EVENT_ICE_FAILED"
        const val EVENT_ICE_DISCONNECTED = "EVENT_ICE_DISCONNECTED"
        const val EVENT_VIDEO_RENDERING = "VIDEO_RENDERING"
        const val VIDEO_RTP_PACKETS_LOST = "VIDEO_RTP_PACKETS_LOST"
        /**
         * Reasons passed to checkForReconnect; only RECONNECT_ON_REMOTE_DROP bypasses the attempt
         * and time limits in sessionReconnect.
         */
        const val RECONNECT_ON_REMOTE_DROP = "remote drop"
        const val RECONNECT_ON_SDP_ACK_TIMEOUT = "sdp ack timeout"
        const val RECONNECT_ON_REMOTE_SDP_SET_FAILED = "remote sdp set fail"
        const val RECONNECT_ON_REMOTE_SDP_TIMEOUT = "remote sdp timeout"
        const val RECONNECT_ON_ICE_FAILED = "local ice failed"
        const val RECONNECT_ON_VIDEO_TIMEOUT = "video timeout"
        const val LOCAL_SDP_CREATE_FAILED = "LOCAL_SDP_CREATE_FAILED"
        /**
         * onPeerConnectionError matches this value and reconnects instead of reporting a plain
         * error.
         */
        const val REMOTE_SDP_SET_FAILED = "REMOTE_SDP_SET_FAILED"
        const val LOCAL_SDP_SET_FAILED = "LOCAL_SDP_SET_FAILED"
        const val ICE_FAILED = "ICE_FAILED"
        private val LOG: Logger = LoggerFactory.getLogger(EagleVulcanController::class.java)
    }

    /**
     * Start of the current attempt in epoch millis. It is both the origin for time-to-first-frame
     * and the start of the maxConnectingTime window.
     */
    @get:VisibleForTesting
    var beginTimestamp = 0L
    private var eglBase: EglBase? = null
    private lateinit var events: Events
    private val maxAttempts = AppFeaturesModel.getVulcanReconnectAttempts()
    private val maxConnectingTime = AppFeaturesModel.getVulcanReconnectTimeoutMillis()
    /**
     * Starts at 1, is set to 0 by startPeerConnection and is incremented for each allowed
     * reconnect. If maxAttempts were 3, reconnects would be allowed at counts 0, 1 and 2 and
     * refused at 3.
     */
    private var numAttempts = 1
    /**
     * Parent of every timer job, so clearAllTimeouts can cancel them all at once. As a
     * SupervisorJob, one failing timer does not cancel the others.
     */
    private val timerSupervisor = SupervisorJob()
    private val timerScope = CoroutineScope(timerSupervisor + dispatcher)
    private var rtcSurface: TextureViewRenderer? = null
    @VisibleForTesting
    lateinit var signalingClient: KinesisSignalingClient
    /**
     * True while a reconnect is pending. checkForReconnect starts sessionReconnect only when this
     * flips from false, and initiateCall clears it.
     */
    @VisibleForTesting
    val reconnecting = AtomicBoolean(false)
    private var reconnectKvs = false
    /**
     * Flips to true on the first frame of a session. resetSession and onIceFailed clear it.
     */
    private val rendering = AtomicBoolean(false)
    private val iceConnected = AtomicBoolean(false)
    /**
     * Lets sendCompleteCandidates send the full set at most once per session.
     */
    private val completeIceSent = AtomicBoolean(false)
    private val remoteSdpReceived = AtomicBoolean(false)
    /**
     * Set only by onChannelOpen and cleared by onChannelClose and destroyConnection. Peer
     * callbacks report an error instead of signaling while it is false.
     */
    private var signalingChannelOpen = false

    /**
     * A Kinesis app level buffer of local ICE candidates before they are sent to Kinesis.
     */
    private val localICEBuffer = Collections.synchronizedSet(HashSet<IceCandidate>())

    /**
     * Handles kept so each stage's timer can be cancelled on its own.
     */
    private var iceFlushTimeout: Job? = null
    private var remoteSdpTimeout: Job? = null
    private var sdpAckCheck: Job? = null
    private var videoBufferingTimeout: Job? = null

    /**
     * Runs signaling connects and reconnect decisions. Uncaught failures are logged by the
     * handler, and the supervisor keeps one failure from cancelling sibling jobs.
     */
    private val mainScope = CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, throwable ->
            LOG.error("coroutine error", throwable)
        }
    )

    /**
     * Regenerated by updateSignalClientId before every connect and after shutDown.
     */
    private var mClientId: String = UUID.randomUUID().toString()

    /**
     * The !! operators throw if the camera has no channel ARN or id; inside
     * reconnectSignallingClient that fails the launched job.
     */
    private suspend fun getAWSSignalEndpoints(): SignalServerInfo {
        return endpointsResolver.getServerInfo(
            camera.kinesisChannelARN!!, camera.id!!, mClientId
        )
    }

    /**
     * Forwards every frame to the current surface. compareAndSet makes the first-frame work run
     * once per session, until resetSession clears rendering.
     */
    private val videoSink = VideoSink { videoFrame ->
        rtcSurface?.onFrame(videoFrame)

        if (!rendering.get()) {
            LOG.debug("rendering flag is {}", rendering)
        }

        if (rendering.compareAndSet(false, true)) {
            setVideoStreaming()

            // For example, beginTimestamp 1000 and a frame at 4200 give 3200 ms. Because each
            // allowed reconnect restarts beginTimestamp, this measures from the latest attempt.
            val totalTimeToFirstFrame = System.currentTimeMillis() - beginTimestamp

            LunaEvent.log("LiveStreamingStarted") {
                attribute("TotalTimeToFirstFrame", totalTimeToFirstFrame)
            }

            LOG.debug("Connection established at: $totalTimeToFirstFrame ms, Attempts: $numAttempts \n")
        }
    }

    private fun clearAllTimeouts() {
        // cancelChildren stops all pending timers but leaves the supervisor active, so timerScope
        // can still launch new timers afterwards.
        timerSupervisor.cancelChildren()
    }

    private fun clearIceFlushTimeout() {
        iceFlushTimeout?.cancel()
    }

    private fun clearRemoteSdpTimeout() {
        remoteSdpTimeout?.cancel()
    }

    private fun clearSdpAckCheck() {
        sdpAckCheck?.cancel()
    }


    private fun clearVideoBufferingTimeout() {

        LOG.debug("clearVideoBufferingTimeout")
        videoBufferingTimeout?.cancel()
    }

    /**
     * Requires an open channel. It re-initializes the surface against the current EGL context,
     * clears session state, attaches the sink and asks for an offer.
     */
    private fun initiateCall() {
        LOG.debug("initiateCall")

        if (!signalingChannelOpen) {
            handleError("Uninitialized Signaling - on call doorbell", true)
            return
        }

        rtcSurface?.run {
            release()
            init(eglBase?.eglBaseContext, null, EglBase.CONFIG_PLAIN, GlRectDrawer())
        }

        // Must run before createOffer so stale timers, flags and buffered candidates from the last
        // attempt cannot affect the new one.
        resetSession()

        peerClient.takeVideoSink(videoSink)
        peerClient.createOffer()

        // Re-arms checkForReconnect for this attempt.
        reconnecting.set(false)
        // onLocalDescriptionSet reschedules this for an OFFER; scheduling cancels the earlier job,
        // so only one remote-SDP timer is pending.
        scheduleRemoteSdpTimeout()

        LivestreamPerfTrace.forCamera(camera.id).onEvent("initiateCall")
        LunaEvent("Vulcan").putCustomAttribute("Stream", "Step 2: Requested").logThis()
    }

    /**
     * Runs block once after delay. Cancelling the returned Job before then skips block.
     */
    private fun launchOnTimer(scope: CoroutineScope, delay: Duration, block: () -> Unit) =
        scope.launch {
            timer(delay).collect {
                block()
            }
        }

    /**
     * Sets a new client id and fetches endpoints, then hands their ICE servers to the peer client
     * before connecting, so both use one lookup. Callers join the returned Job to wait.
     */
    private fun reconnectSignallingClient() =
        mainScope.launch {
            LOG.info("(re)connectSignallingClient (if needed)")
            updateSignalClientId()
            val awsEndpoints = updateSignalEndpoints()
            peerClient.setIceServers(awsEndpoints.iceServers, awsEndpoints.stunServer)
            signalingClient.connect()
        }

    private fun resetAttemptsAndTime() {
        beginTimestamp = System.currentTimeMillis()
        numAttempts = 0
    }

    /**
     * Leaves reconnecting, numAttempts and beginTimestamp alone, so attempt counting spans
     * sessions.
     */
    private fun resetSession() {
        LOG.debug("resetSession")
        clearAllTimeouts()

        localICEBuffer.clear()

        completeIceSent.set(false)
        remoteSdpReceived.set(false)
        rendering.set(false)
        iceConnected.set(false)
    }

    private fun scheduleIceFlushTimeout() {
        clearIceFlushTimeout()

        // After the delay, resends a copy of all buffered candidates if the channel is open. The
        // copy is taken under the set's lock.
        iceFlushTimeout = launchOnTimer(
            timerScope,
            ICE_FLUSH_TIMEOUT_SECS.toDuration(DurationUnit.SECONDS)
        ) {
            if (signalingChannelOpen) {
                synchronized(localICEBuffer) {
                    if (localICEBuffer.isNotEmpty()) {
                        signalingClient.sendCandidates(HashSet(localICEBuffer))
                    }
                }

                LunaEvent("Vulcan").putCustomAttribute("Signals", "ICE Flush on Timeout").logThis()
            }
        }
    }

    private fun scheduleRemoteSdpTimeout() {
        clearRemoteSdpTimeout()

        remoteSdpTimeout = launchOnTimer(
            timerScope,
            REMOTE_SDP_TIMEOUT_SECS.toDuration(DurationUnit.SECONDS)
        ) {
            // Checked when the timer fires: an answer recorded by onSdpAnswerReceived suppresses
            // the reconnect even if cancellation came too late.
            if (!remoteSdpReceived.get()) {
                checkForReconnect(RECONNECT_ON_REMOTE_SDP_TIMEOUT)
                submitStreamingMetric("Offer Timeout")
            }
        }
    }

    private fun scheduleSdpAckCheck() {
        clearSdpAckCheck()

        // Fires with no condition; only cancellation by onIceConnected or clearAllTimeouts
        // prevents the reconnect.
        sdpAckCheck = launchOnTimer(timerScope, SDP_ACK_TIMEOUT_SEC.toDuration(DurationUnit.SECONDS)) {
            checkForReconnect(RECONNECT_ON_SDP_ACK_TIMEOUT)
        }
    }

    private fun scheduleVideoBufferingTimeout() {
        clearVideoBufferingTimeout()

        LOG.debug("scheduleVideoBufferingTimeout")
        // Cancelled by the first frame through setVideoStreaming, by onIceDisconnected, or by any
        // resetSession.
        videoBufferingTimeout = launchOnTimer(
            timerScope,
            VIDEO_BUFFERING_TIMEOUT_SECONDS.toDuration(DurationUnit.SECONDS)
        ) {
            LOG.debug("videoBufferingTimeout fired")
            checkForReconnect(RECONNECT_ON_VIDEO_TIMEOUT)

            submitStreamingMetric("Buffering Timeout")
            LunaEvent("Vulcan").putCustomAttribute("Error", VIDEO_RTP_PACKETS_LOST).logThis()
        }
    }

    private fun sendBufferedCandidates() {
        // Holding the set's lock blocks concurrent add calls, so no candidate can arrive between
        // the send and the clear.
        synchronized(localICEBuffer) {
            signalingClient.sendCandidates(localICEBuffer)
            localICEBuffer.clear()
        }
    }

    private fun sendCompleteCandidates() {
        LOG.info("sendCompleteCandidates")
        // Sends the buffered set only once per session and only over an open channel; with an
        // empty buffer it just marks the step done.
        if (signalingChannelOpen && !completeIceSent.get()) {
            if (localICEBuffer.isNotEmpty()) {
                synchronized(localICEBuffer) {
                    signalingClient.sendCandidates(HashSet(localICEBuffer))
                }
            }

            completeIceSent.set(true)
        }
    }

    private fun sessionReconnect(reason: String) {
        // reconnect signalling first if the channel is closed, then retry the session
        mainScope.launch {
            if (!signalingChannelOpen) {
                reconnectSignallingClient().join()
            }

            resetSession()

            reconnecting.set(true)
            events.onDebugMessage(CLEAR_DEBUG_MESSAGES)
            events.onDebugMessage("Reconnect: $reason")

            // Example: if maxAttempts were 3 and maxConnectingTime 30000, numAttempts 2 with
            // beginTimestamp 10 s ago allows a retry and raises the count to 3; the next failure
            // is refused.
            val shouldReconnect = (reason == RECONNECT_ON_REMOTE_DROP) ||
                    ((numAttempts < maxAttempts) && (beginTimestamp + maxConnectingTime) > System.currentTimeMillis())

            LOG.debug("shouldReconnect $shouldReconnect (numAttempts = $numAttempts)")
            LOG.debug("                                 (time = ${System.currentTimeMillis() - beginTimestamp})")

            if (shouldReconnect) {
                numAttempts += 1
                beginTimestamp = System.currentTimeMillis()

                // This method does not start a call itself; the listener drives the next attempt,
                // and reconnecting stays true until initiateCall runs.
                events.onReconnecting()
                events.onShouldReconnect()
                LunaEvent("Vulcan").putCustomAttribute("Reconnect", reason).logThis()
            } else {
                // connection failed, do not retry connection
                events.onError(reason, true)
                events.onCustomEvent(EVENT_CONNECTION_TIMEOUT)
            }
        }
    }

    private fun setVideoStreaming() {
        clearVideoBufferingTimeout()

        events.onCustomEvent(EVENT_VIDEO_RENDERING)
        LunaEvent("Vulcan").putCustomAttribute("Stream", "Step 4: Rendering").logThis()
        // Stats begin only after the first frame has rendered.
        peerClient.enableStats(null)
    }

    private fun submitStreamingMetric(state: String) {
        DoorbellStreamMetrics.submitCallStep(state, camera)
    }

    /**
     * Cold flow: each collector waits the timeout, then gets a single emission.
     */
    private fun timer(timeout: Duration): Flow<Unit> = flow {
        delay(timeout)
        emit(Unit)
    }

    private fun updateSignalClientId() {
        mClientId = UUID.randomUUID().toString()
        signalingClient.setClientId(mClientId)
    }

    private suspend fun updateSignalEndpoints(): SignalServerInfo {
        LivestreamPerfTrace.forCamera(camera.id).onEvent("updateSignalEndpoints")
        LOG.info("updateSignalEndpoints")

        return getAWSSignalEndpoints()
    }

    private fun updateSurface(surface: TextureViewRenderer) {
        surface.apply {
            // Uses the current EGL context, which is null until initPeerConnection creates
            // eglBase.
            init(eglBase?.eglBaseContext, null, EglBase.CONFIG_PLAIN, GlRectDrawer())
        }.also {
            rtcSurface = surface
        }
    }

    fun checkForReconnect(reason: String) {
        // compareAndSet means racing triggers, such as timers and ICE failure, start at most one
        // sessionReconnect.
        if (reconnecting.compareAndSet(false, true)) {
            LOG.debug("Reconnect session for reason: $reason")
            sessionReconnect(reason)
        }
    }

    @VisibleForTesting
    fun createSignalingClient() {
        signalingClient = KinesisSignalingClient(this, mClientId, camera, endpointsResolver)
    }

    fun destroyConnection() {
        LOG.debug("destroyConnection")
        // Cleared first so callbacks arriving during disconnect see a closed channel.
        signalingChannelOpen = false
        signalingClient.disconnect()
    }

    @VisibleForTesting
    fun isRemoteSdpReceived(): Boolean {
        return remoteSdpReceived.get()
    }

    fun getNumberOfConnectionAttempts() = numAttempts
    /**
     * An error event from our signaling channel.
     */
    override fun onError(description: String) {
        handleError(description, true)
    }


    fun handleError(description: String, closingError: Boolean) {
        LunaEvent("Vulcan").putCustomAttribute("Error", description).logThis()
        LOG.warn("handleError: $description, $closingError")

        // A non-closing error is only logged and counted as a metric.
        if (closingError) {
            events.onError(description, true)
        }
        submitStreamingMetric("Error")
    }

    suspend fun initPeerConnection(context: Context) {
        // One EGL base is created and reused across calls until shutDown releases it.
        if (eglBase == null) {
            eglBase = EglBase.create()
        }

        peerClient.prepareConnection(context)

        LunaEvent("Vulcan").putCustomAttribute("Stream", "Step 1: Intent").logThis()

        LivestreamPerfTrace.forCamera(camera.id).onEvent("initPeerConnection")

        try {
            val connectJob = reconnectSignallingClient()
            connectJob.join()
            // A launched job that failed with an exception also reports isCancelled, so failures
            // caught by mainScope's handler surface here as an error.
            check(!connectJob.isCancelled) { "signalling connect did not complete" }
            LOG.info("signalingClient.connect return. ${signalingClient.isOpen()}")
        } catch (exception: Exception) {
            events.onError("Error establishing socket connection to signalling server", true)
            LOG.error("exception connecting kvs signaling", exception)
        }
    }

    override fun onChannelClose(closeReason: CloseReason) {
        LOG.info("onChannelClose ${closeReason.closeCode}")
        // Peer callbacks treat signaling as uninitialized from now on.
        signalingChannelOpen = false
    }

    override fun onChannelOpen() {
        LOG.info("onChannelOpen")
        signalingChannelOpen = true
    }

    override fun onDebugMessage(message: String) {
        events.onDebugMessage(message)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        if (!signalingChannelOpen) {
            handleError("Uninitialized Signaling - on Local ICE", true)
            return
        }

        LOG.debug("ICE_CANDIDATE: \n {}", candidate)
        // Buffered as well as sent, so the flush timer and sendCompleteCandidates can resend the
        // whole set.
        localICEBuffer.add(candidate)
        signalingClient.sendCandidate(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}

    override fun onIceClosed() {
        LivestreamPerfTrace.forCamera(camera.id).onEvent("onIceClosed")
        iceConnected.set(false)

        // Clears flags and timers so a later call starts from a clean session.
        resetSession()

        events.onConnectionClosed()
    }

    override fun onIceCompleted() {
        LOG.debug("onIceCompleted")
        LivestreamPerfTrace.forCamera(camera.id).onEvent("onIceCompleted")
        // ICE gathering finished, so the flush timer is no longer needed; the full set is sent
        // instead.
        clearIceFlushTimeout()

        sendCompleteCandidates()
    }

    override fun onIceConnected() {
        LOG.debug("onIceConnected, iceConnected was = ${iceConnected.get()}")
        // Runs once per connection; onIceDisconnected, onIceFailed and resetSession clear the
        // flag.
        if (iceConnected.compareAndSet(false, true)) {
            LivestreamPerfTrace.forCamera(camera.id).onEvent("onIceConnected")
            // Reaching connected stands in for an SDP acknowledgement.
            clearSdpAckCheck()
            events.onConnection()
            // If a frame already rendered, no buffering timeout is needed.
            if (!rendering.get()) {
                scheduleVideoBufferingTimeout()
            }
            submitStreamingMetric("Streaming")
            LunaEvent("Vulcan").putCustomAttribute("Stream", "Step 3: Connected").logThis()
        }
    }

    override fun onIceDisconnected() {
        LOG.info("onIceDisconnected")
        iceConnected.set(false)
        events.onCustomEvent(EVENT_ICE_DISCONNECTED)
        clearVideoBufferingTimeout()
    }

    override fun onIceFailed() {
        LivestreamPerfTrace.forCamera(camera.id).onEvent("onIceFailed")
        // Flags are cleared at once; the reconnect decision and reporting are posted to the main
        // thread.
        rendering.set(false)
        iceConnected.set(false)
        ThreadUtil.runLaterOnMainThread {
            checkForReconnect(RECONNECT_ON_ICE_FAILED)
            events.onCustomEvent(EVENT_ICE_FAILED)
            submitStreamingMetric("ICE Error")
            LunaEvent("Vulcan").putCustomAttribute("Error", ICE_FAILED).logThis()
        }
    }

    /**
     * From Local SDP after it has been created in PeerConnectionClient.kt
     *
     * @param sdp
     */
    override fun onLocalDescriptionSet(sdp: SessionDescription) {
        if (!signalingChannelOpen) {
            handleError("Uninitialized Signaling  - on Local SDP", true)
            return
        }

        LOG.debug("onLocalDescriptionSet, {}", sdp.type)

        LivestreamPerfTrace.forCamera(camera.id).onEvent("Set Local SDP")

        // An offer goes out and waits on the remote-SDP timer. An answer (to a remote offer from
        // onSdpOfferReceived) arms the ack and ICE flush timers.
        if (sdp.type == SessionDescription.Type.OFFER) {
            signalingClient.offer(sdp)
            scheduleRemoteSdpTimeout()
        } else {
            signalingClient.answer(sdp)

            LunaEvent("Vulcan").putCustomAttribute("Stream", "Step 2.7: Local SDP Sent").logThis()
            submitStreamingMetric("Prepared")
            scheduleSdpAckCheck()
            scheduleIceFlushTimeout()
        }
    }

    override fun onPeerClientCreated() {
        if (!signalingChannelOpen) {
            handleError("Uninitialized Signaling - on Peer Created", true)
            return
        }

        LivestreamPerfTrace.forCamera(camera.id).onEvent("onPeerClientCreated")

        // The call starts on the main thread, which initiateCall's surface work runs on.
        ThreadUtil.runLaterOnMainThread {
          initiateCall()
        }
    }

    override fun onPeerConnectionError(description: String, closingError: Boolean) {
        when (description) {
            // A remote SDP failure is retried through checkForReconnect; any other description
            // goes to handleError.
            REMOTE_SDP_SET_FAILED -> {
                submitStreamingMetric("Offer Error")
                checkForReconnect(RECONNECT_ON_REMOTE_SDP_SET_FAILED)
            }
            else -> {
                handleError(description, closingError)
            }
        }
    }

    override fun onPeerConnectionStats(rtcStatsReport: RTCStatsReport) {
        events.onRTCStats(rtcStatsReport)
    }

    override fun onRemoteDescriptionSet(sdp: SessionDescription) {
        when (sdp.type) {
            SessionDescription.Type.ANSWER -> {
                // If gathering already finished, the full set goes once; otherwise buffered
                // candidates go now and the flush timer covers late ones.
                if (peerClient.isIceCompleted()) {
                    // ice negotiation may already be complete when the sdp answer arrives,
                    // in which case we send the complete candidates
                    LOG.info("onRemoteDescriptionSet icecompleted")
                    sendCompleteCandidates()
                } else {
                    LOG.info("onRemoteDescriptionSet not icecompleted")
                    sendBufferedCandidates()
                    scheduleIceFlushTimeout()
                }
            }
            else -> {
                LOG.warn("Unhandled onRemoteDescriptionSet ${sdp.type}")
            }
        }
    }

    override fun onRemoteIceCandidate(candidate: IceCandidate) {
        peerClient.takeRemoteCandidate(candidate)
    }

    /**
     * Remote SDP answer has been received
     * @param sessionDescription particular SDP for the video stream
     */
    override fun onSdpAnswerReceived(sessionDescription: SessionDescription) {
        LOG.debug("onSdpAnswerReceived")
        // The answer arrived, so the remote-SDP timer is cancelled and the flag blocks a reconnect
        // from a late fire.
        clearRemoteSdpTimeout()

        remoteSdpReceived.set(true)
        peerClient.takeRemoteDescription(sessionDescription)
    }

    override fun onSdpOfferReceived(sessionDescription: SessionDescription) {
        LOG.debug("onSdpOfferReceived")
        peerClient.takeRemoteDescription(sessionDescription)
    }

    fun replaceSurface(surface: TextureViewRenderer) {
        updateSurface(surface)
    }

    fun setEventListener(events: Events) {
        this.events = events
    }

    override fun setKeepKvsConnected(keepKvsConnected: Boolean) {
        reconnectKvs = keepKvsConnected
        // Stored and forwarded, so the signaling client keeps this policy after later connects.
        signalingClient.setReconnect(reconnectKvs)
    }

    fun shutDown() {
        LOG.debug("shutDown")
        // Cancels timers before disposal so none fires against a torn-down connection.
        resetSession()
        peerClient.disposeConnection()

        rtcSurface?.also {
            it.release()
            rtcSurface = null
        }

        eglBase?.also {
            it.release()
            eglBase = null
        }

        submitStreamingMetric("Closed")

        signalingClient.disconnect()
        // A fresh id is ready for the next connect.
        updateSignalClientId()
    }

    fun startPeerConnection() {
        LOG.debug("startPeerConnection, signalingClient?.isOpen = ${signalingClient.isOpen()}")

        // Starts a new attempt window: numAttempts 0 and the time origin set to now.
        resetAttemptsAndTime()

        mainScope.launch {
            reconnectSignallingClient().join()
            // The peer client starts only after signaling reconnects, so its callbacks find fresh
            // ICE servers and a connecting channel.
            peerClient.startConnection(this@EagleVulcanController)
        }

        LivestreamPerfTrace.forCamera(camera.id).onEvent("startPeerConnection")
    }

    fun toggleIncomingSound(value: Boolean) {
        peerClient.toggleRemoteAudioTrack(value)
    }

    fun toggleOutgoingSound(value: Boolean) {
        peerClient.toggleLocalAudioTrack(value)
    }
}
