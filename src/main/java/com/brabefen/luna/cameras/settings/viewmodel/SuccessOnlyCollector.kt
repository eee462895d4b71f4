/*
 * Filters untyped values at collection time; SuccessOnlyFlow wraps its downstream collector in
 * this class.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.flow.FlowCollector

// Forwards only successful results to the downstream collector
class SuccessOnlyCollector(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The check is on the Success class alone, since its type argument is erased; every other
        // value is dropped without notice.
        if (value is ViewModelResult.Success<*>) {
            collector.emit(value)
        }
    }
}
