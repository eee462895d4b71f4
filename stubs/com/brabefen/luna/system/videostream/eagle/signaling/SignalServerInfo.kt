/*
 * Stand-in for the live-video signalling service's endpoint answer (the cloud signalling service and
 * its credentials can't be had here): the websocket address and the ICE servers a call uses.
 */
package com.brabefen.luna.system.videostream.eagle.signaling

import org.webrtc.PeerConnection

data class SignalServerInfo(
    val websocketUrl: String?,
    val iceServers: List<PeerConnection.IceServer>,
    val stunServer: String?
)
