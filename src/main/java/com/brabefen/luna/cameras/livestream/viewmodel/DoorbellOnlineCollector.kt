/*
 * Restarts the live stream when a message says this doorbell is reachable again. As a flow
 * collector, it passes each JSON object emitted into it to onDoorbellMessage.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.model.doorbell.Doorbell
import com.google.gson.JsonObject

import kotlinx.coroutines.flow.FlowCollector

class DoorbellOnlineCollector(
    private val doorbell: Doorbell,
    private val viewModel: CameraLiveStreamViewModel,
) : FlowCollector<JsonObject> {
    suspend fun onDoorbellMessage(obj: JsonObject) {
        try {
            // A missing or non-string doorbellID throws here, and the catch below turns that into
            // an error log.
            val doorbellID = obj["doorbellID"].asString
            // Messages for other doorbells, or ones that arrive while the stream is already
            // Connected, cause no restart.
            if (doorbellID == doorbell.id &&
                viewModel.liveStreamState.value !is LiveStreamState.Connected
            ) {
                // Camera is back online start stream
                CameraLiveStreamViewModel.logger.info("Camera is back online, restart stream $obj")
                viewModel.restartStream(doorbell)
            }
        } catch (e: Exception) {
            CameraLiveStreamViewModel.logger.error("error getting doorbellID from pubnub message $obj")
        }
    }

    override suspend fun emit(value: JsonObject) {
        onDoorbellMessage(value)
    }
}
