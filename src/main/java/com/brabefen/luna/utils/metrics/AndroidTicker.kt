package com.brabefen.luna.utils.metrics

import android.os.SystemClock
import com.google.common.base.Ticker

/** A Guava ticker on the device's monotonic clock, for stopwatches that time retries. */
object AndroidTicker : Ticker() {
    override fun read(): Long = SystemClock.elapsedRealtimeNanos()
}
