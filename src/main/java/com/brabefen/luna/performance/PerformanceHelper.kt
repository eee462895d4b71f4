package com.brabefen.luna.performance

/** Makes named traces that time a piece of work. */
interface PerformanceHelper {
    fun newTrace(name: String): TraceHelper
}
