/*
 * Stand-in for the resolver of the cloud live-video signalling endpoints (a vendor service that can't
 * be had here). It answers no websocket address and no ICE servers, so a call through it never
 * connects; it lets the stream controller run.
 */
package com.brabefen.luna.system.videostream.eagle.signaling

import javax.inject.Inject
import javax.inject.Singleton
import org.slf4j.LoggerFactory

@Singleton
class KinesisEndpointsResolver @Inject constructor() {

    suspend fun getServerInfo(channelArn: String, cameraId: String, clientId: String): SignalServerInfo {
        logger.info("signalling endpoints asked for camera {} (client {}): no signalling service here", cameraId, clientId)
        return SignalServerInfo(websocketUrl = null, iceServers = emptyList(), stunServer = null)
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(KinesisEndpointsResolver::class.java)
    }
}
