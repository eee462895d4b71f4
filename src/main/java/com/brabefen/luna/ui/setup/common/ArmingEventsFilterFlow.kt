/*
 * Wraps a message flow so that each collection runs through ArmingEventsFilterCollector with the
 * same list. Nothing is read until collect is called.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArmingEventsFilterFlow(private val flow: Flow<JsonObject>, private val list: MutableList<String>): Flow<JsonObject> {

    override suspend fun collect(collector: FlowCollector<JsonObject>) = flow.collect(
        ArmingEventsFilterCollector(collector, list)
    )
}
