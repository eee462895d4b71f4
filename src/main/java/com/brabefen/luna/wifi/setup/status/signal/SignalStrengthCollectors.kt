package com.brabefen.luna.wifi.setup.status.signal

import kotlin.math.roundToInt

fun ArrayList<Int>.roundAverageToInt(): Int {
    return this.average().run {
        // An empty list averages to NaN, and NaN.roundToInt() throws, so 0 is returned.
        val safeAverage = if (isNaN()) 0.0 else this
        safeAverage.roundToInt()
    }
}
