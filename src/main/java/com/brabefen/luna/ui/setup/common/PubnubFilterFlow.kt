/*
 * Filters a JsonObject flow lazily: each collect call collects the source through a
 * PubnubFilterCollector, so only values that pass the predicate reach the downstream collector.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PubnubFilterFlow(
    private val source: Flow<JsonObject>,
    private val predicate: (JsonObject) -> Boolean) : Flow<JsonObject> {

    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        source.collect(PubnubFilterCollector(collector, predicate))
    }
}
