/*
 * Implements PerformanceHelper by handing back a new StubTraceHelper carrying each requested trace
 * name.
 */
package com.brabefen.luna.performance

import javax.inject.Inject

class StubPerformanceHelper @Inject constructor() : PerformanceHelper {
    override fun newTrace(name: String): StubTraceHelper {
        return StubTraceHelper(name)
    }
}
