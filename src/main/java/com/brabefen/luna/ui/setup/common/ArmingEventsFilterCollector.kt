/*
 * Drops JSON messages unless BrabeFenUtils.jsonHas accepts their "status" against the list, and
 * passes the rest on unchanged.
 */
package com.brabefen.luna.ui.setup.common

import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

class ArmingEventsFilterCollector(private val collector: FlowCollector<JsonObject>, private val list: MutableList<String>): FlowCollector<JsonObject> {

    override suspend fun emit(value: JsonObject) {

        // The list is read again for each message, so later edits to it apply to later messages.
        if ( BrabeFenUtils.jsonHas( value, "status", *list.toTypedArray()

                ) ) {
            collector.emit(value)
       }
    }
}
