/*
 * Stand-in for the cloud live-video signalling client (a vendor websocket service that can't be had
 * here). connect() asks the resolver for the endpoints; with no websocket address the channel stays
 * closed and the listener hears onError, so callers take their error path. Sends are dropped.
 */
package com.brabefen.luna.system.videostream.eagle.signaling

import com.brabefen.luna.model.doorbell.Doorbell
import jakarta.websocket.CloseReason
import org.slf4j.LoggerFactory
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class KinesisSignalingClient(
    private val events: Events,
    private var clientId: String,
    private val camera: Doorbell,
    private val endpointsResolver: KinesisEndpointsResolver
) {
    interface Events {
        fun onChannelClose(closeReason: CloseReason)
        fun onChannelOpen()
        fun onDebugMessage(message: String)
        fun onError(description: String)
        fun onRemoteIceCandidate(candidate: IceCandidate)
        fun onSdpAnswerReceived(sessionDescription: SessionDescription)
        fun onSdpOfferReceived(sessionDescription: SessionDescription)
    }

    private var open = false
    private var reconnect = false

    suspend fun connect() {
        val info = endpointsResolver.getServerInfo(camera.kinesisChannelARN ?: "", camera.id ?: "", clientId)
        if (info.websocketUrl == null) {
            open = false
            events.onError("No signalling endpoint for camera ${camera.id}")
        }
    }

    fun disconnect() {
        if (open) {
            open = false
            events.onChannelClose(CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "disconnect"))
        }
    }

    fun isOpen() = open

    fun setClientId(clientId: String) {
        this.clientId = clientId
    }

    fun setReconnect(reconnect: Boolean) {
        this.reconnect = reconnect
    }

    fun offer(sdp: SessionDescription) = drop("offer")

    fun answer(sdp: SessionDescription) = drop("answer")

    fun sendCandidate(candidate: IceCandidate) = drop("candidate")

    fun sendCandidates(candidates: Collection<IceCandidate>) = drop("${candidates.size} candidates")

    private fun drop(what: String) {
        logger.debug("signalling closed, {} not sent (reconnect={})", what, reconnect)
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(KinesisSignalingClient::class.java)
    }
}
