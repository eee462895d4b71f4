/*
 * Forwards each JsonObject to the wrapped collector only when the predicate returns true; other
 * values are dropped and emit returns Unit.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

internal class PubnubFilterCollector(
    private val collector: FlowCollector<JsonObject>,
    private val predicate: (JsonObject) -> Boolean) : FlowCollector<JsonObject> {

    override suspend fun emit(value: JsonObject) =
        if (predicate(value)) {
            collector.emit(value)
        } else Unit
}
