package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

// Logged when collection of the pubnub message flow starts
suspend fun WaitForPubnub(collector: FlowCollector<JsonObject>) = run {
    // Only logs at debug level; nothing is emitted into the collector.
    DeviceOnlineHelper.logger.debug("Waiting for pubnub")
}
