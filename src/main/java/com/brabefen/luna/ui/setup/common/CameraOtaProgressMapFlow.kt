/*
 * Exposes a message flow as a flow of progress values by sending each collection through
 * CameraOtaProgressMapCollector.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CameraOtaProgressMapFlow(private val flow: Flow<JsonObject>): Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) = flow.collect(
        CameraOtaProgressMapCollector(collector)
    )
}
