/*
 * Turns doorbell status messages into changes to the live stream screen state. Each message sets
 * at most one of three nullable flags: recording, spotlight or siren. A single update then copies
 * the current state and replaces only the fields whose flag is non-null. Side actions for
 * recording start and siren on run before that update.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.ToggleButtonState
import com.google.gson.JsonObject
import com.pelnetro.design.theme.Icons

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class DoorbellStatusCollector(
    private val viewModel: CameraLiveStreamViewModel,
): FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        handleStatus(value)
    }

    suspend fun handleStatus(obj: JsonObject) {
        val status = obj["status"]?.asString
        CameraLiveStreamViewModel.logger.info("pubnub of status $status")

        var recording: Boolean? = null
        var spotlight: Boolean? = null
        var siren: Boolean? = null

        // A missing or unknown status matches no branch, so all flags stay null and the update
        // below returns an unchanged copy.
        when (status) {
            "doorbell_spotlight" -> {
                val state = obj["state"]?.asString
                // Any state other than on or off leaves spotlight null, so the spotlight toggle
                // keeps its current value.
                if (state == "on") {
                    spotlight = true
                }
                else if (state == "off") {
                    spotlight = false
                }
                CameraLiveStreamViewModel.logger.info("Spotlight feedback: enabled: $spotlight")
            }

            "doorbell_recording_ended" -> {
                // Example: ended gives isRecording false, recordingDuration 0, the
                // VIDEO_CAMERA_SLASH icon and play/pause enabled.
                recording = false
            }
            "doorbell_recording_started" -> {
                // Example: started gives isRecording true, recordingDuration 0, the VIDEO_CAMERA
                // icon and play/pause disabled.
                recording = true
                // Runs before the screen state update below is applied.
                viewModel.handleRecordingStarted()
            }
            "doorbell_siren" -> {
                // A siren state of on or off also resets sirenProgress to 0f in the update below;
                // any other state changes nothing.
                val state = obj["state"]?.asString
                if (state == "on") {
                    siren = true
                    viewModel.handleSirenOn()
                }
                else if (state == "off") {
                    siren = false
                }
                CameraLiveStreamViewModel.logger.info("Siren feedback: enabled: $siren")
            }
        }

        //update App state
        viewModel._screenState.update { currentState: LiveStreamScreenModel ->
            currentState.copy(
                isRecording = recording ?: currentState.isRecording,
                recordingDuration = if (recording != null) 0 else currentState.recordingDuration,
                recordVideoIcon = recording?.let {if(it) Icons.VIDEO_CAMERA else Icons.VIDEO_CAMERA_SLASH} ?: currentState.recordVideoIcon,
                isPlayPauseEnabled = recording?.let{!it} ?: currentState.isPlayPauseEnabled,
                isSpotlightEnabled = spotlight ?: currentState.isSpotlightEnabled,
                isSirenEnabled = siren?.let{if (it) ToggleButtonState.ON else ToggleButtonState.OFF} ?: currentState.isSirenEnabled,
                sirenProgress = if (siren != null) 0f else currentState.sirenProgress
            )
        }
    }
}
