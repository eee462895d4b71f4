package com.brabefen.luna.ui.videostreaming

/**
 * The device's answer to a channel check ([status] as the answer's "status" field gives it): the
 * channel is free, taken, or has as many viewers as it allows. UNKNOWN stands for no answer.
 */
enum class ChannelStatus(val status: String?) {
    SUCCESS("0"),
    FAILED("1"),
    CONNECT_TOO_MUCH("2"),
    UNKNOWN(null),
}
