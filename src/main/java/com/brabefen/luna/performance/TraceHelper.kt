package com.brabefen.luna.performance

/** Times one run of a piece of work, from [start] to [stop]. */
interface TraceHelper {
    fun start()
    fun stop()
}
