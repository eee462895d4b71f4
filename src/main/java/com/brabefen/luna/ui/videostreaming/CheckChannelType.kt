package com.brabefen.luna.ui.videostreaming

/** The P2P channel whose load is asked of the device; [type] is the channel type of the request. */
enum class CheckChannelType(val type: Int) {
    LIVING(0),
    VOICE(1),
}
