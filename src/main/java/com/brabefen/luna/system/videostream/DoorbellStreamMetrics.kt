package com.brabefen.luna.system.videostream

import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.model.doorbell.Doorbell

/** Reports each step a live-video call goes through (prepared, streaming, errors, closed) for a camera. */
object DoorbellStreamMetrics {
    fun submitCallStep(state: String, camera: Doorbell) {
        LunaEvent("DoorbellCallStep")
            .putCustomAttribute("State", state)
            .putCustomAttribute("CameraType", camera.cameraType.toString())
            .logThis()
    }
}
