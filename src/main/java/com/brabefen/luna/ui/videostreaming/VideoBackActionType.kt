package com.brabefen.luna.ui.videostreaming

/** What a pause or resume acts on; [type] 3 is both the local player and the device's stream. */
enum class VideoBackActionType(val type: Int) {
    PLAYER_AND_DEVICE_P2P(3),
}
