package com.brabefen.luna.ui.videostreaming

/** The failures the P2P connection of the video lock reports. */
enum class IotCallbackError {
    P2P_INIT_ERROR,
    P2P_AUTH_FAILED,
    PLAY_LIVING_ERROR,
    PLAY_BACK_ERROR,
    PLAY_BACK_LOCK_NO_VIDEO,
}
