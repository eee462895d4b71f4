package com.brabefen.luna.constants

/**
 * Pulse lengths, in seconds, of a lock's relay outputs: the range the pulse-length slider offers and the
 * length each relay gets after a module update. The tree names no values; these are this build's.
 */
enum class PulseLength(val length: Float) {
    IO_PULSE_MIN(1f),
    IO_PULSE_DEFAULT(3f),
    IO_PULSE_MAX(10f)
}
