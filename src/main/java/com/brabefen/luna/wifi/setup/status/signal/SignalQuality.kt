/*
 * Rating bands for a connection signal, weakest first, with UNKNOWN last.
 */
package com.brabefen.luna.wifi.setup.status.signal

enum class SignalQuality {
    VERY_POOR,
    POOR,
    OKAY,
    GOOD,
    UNKNOWN,
}
