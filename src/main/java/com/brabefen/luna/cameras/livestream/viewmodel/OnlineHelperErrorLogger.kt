/*
 * Writes one fixed info log line when invoked; neither the collector nor the cause, null or not,
 * changes what it logs.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.google.gson.JsonObject

import kotlinx.coroutines.flow.FlowCollector

class OnlineHelperErrorLogger {
    suspend operator fun invoke(collector: FlowCollector<JsonObject>, cause: Throwable?) {
        CameraLiveStreamViewModel.logger.info("deviceOnlineHelper listen for recording onCompleted")
    }
}
