package com.brabefen.luna.ui.videostreaming

/** What a P2P connection is made for: live video, a recorded clip, or online play. */
enum class IotPlay {
    START_LIVE,
    START_PLAY_BACK,
    START_PLAY_ONLINE,
}
