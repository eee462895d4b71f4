/*
 * Wraps a flow so its collectors receive only ViewModelResult.Success items, filtered through
 * SuccessOnlyCollector.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuccessOnlyFlow(
    private val flow: Flow<Any?>,
) : Flow<Any?> {
    /**
     * Every collect call collects the upstream flow again.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(SuccessOnlyCollector(collector))
    }
}
