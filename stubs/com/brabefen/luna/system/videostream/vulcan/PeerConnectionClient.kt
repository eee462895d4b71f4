/*
 * Stand-in for the live-video peer connection (WebRTC media from a camera device and the native
 * WebRTC engine, neither of which can be had here). It keeps the settings it is given and answers
 * startConnection with a closing peer error, so the stream controller takes its error path.
 */
package com.brabefen.luna.system.videostream.vulcan

import android.content.Context
import org.slf4j.LoggerFactory
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.VideoSink

class PeerConnectionClient {

    interface Events {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onIceClosed()
        fun onIceCompleted()
        fun onIceConnected()
        fun onIceDisconnected()
        fun onIceFailed()
        fun onLocalDescriptionSet(sdp: SessionDescription)
        fun onPeerClientCreated()
        fun onPeerConnectionError(description: String, closingError: Boolean)
        fun onPeerConnectionStats(rtcStatsReport: RTCStatsReport)
        fun onRemoteDescriptionSet(sdp: SessionDescription)
    }

    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var videoSink: VideoSink? = null
    private var remoteAudio = true
    private var localAudio = false

    fun prepareConnection(context: Context) {
        logger.debug("prepareConnection: no WebRTC engine here")
    }

    fun setIceServers(iceServers: List<PeerConnection.IceServer>, stunServer: String?) {
        this.iceServers = iceServers
    }

    fun startConnection(events: Events) {
        events.onPeerConnectionError("No peer connection (${iceServers.size} ICE servers)", true)
    }

    fun takeVideoSink(sink: VideoSink) {
        videoSink = sink
    }

    fun createOffer() {
        logger.debug("createOffer: no peer connection")
    }

    fun enableStats(periodMillis: Long?) {}

    fun isIceCompleted() = false

    fun takeRemoteCandidate(candidate: IceCandidate) {}

    fun takeRemoteDescription(sessionDescription: SessionDescription) {}

    fun toggleRemoteAudioTrack(enabled: Boolean) {
        remoteAudio = enabled
    }

    fun toggleLocalAudioTrack(enabled: Boolean) {
        localAudio = enabled
    }

    fun disposeConnection() {
        videoSink = null
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(PeerConnectionClient::class.java)
    }
}
