package com.brabefen.luna.ui.videostreaming

/**
 * What the P2P connection of the video lock reported: the link dropped ([isDisconnect]), the
 * device's stream ended ([isStreamEnd]), the link is up and live video may start
 * ([shouldStartLive]), or an [error].
 */
data class IotCallbackData(
    val isDisconnect: Boolean,
    val isStreamEnd: Boolean,
    val shouldStartLive: Boolean,
    val error: IotCallbackError?,
)
