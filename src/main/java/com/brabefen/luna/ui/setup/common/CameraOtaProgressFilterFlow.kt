/*
 * Wraps a message flow so that each collection goes through CameraOtaProgressFilterCollector. The
 * source is collected once per collect call.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CameraOtaProgressFilterFlow(private val flow: Flow<JsonObject>): Flow<JsonObject> {

    override suspend fun collect(collector: FlowCollector<JsonObject>) = flow.collect(
        CameraOtaProgressFilterCollector(collector)
    )
}
