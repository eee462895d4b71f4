package com.brabefen.luna.ui.videostreaming

import org.json.JSONObject

/**
 * A setting sent to the video lock's camera as an app-control message over MQTT: the device
 * ([serialNumber], [productId], [wakeKey]) and the message's type and body.
 */
sealed class AppControlRequest {
    abstract val serialNumber: String
    abstract val productId: String
    abstract val wakeKey: String
    abstract val msgType: Int
    abstract val json: JSONObject

    /**
     * How long the camera stays awake after motion ([linger], seconds) and the motion event
     * trigger time; the device answers with message type 999.
     */
    data class Linger(
        val deviceSn: String,
        override val productId: String,
        override val wakeKey: String,
        val optionType: Int,
        val isEnable: Boolean,
        val motionDetectionEventTriggerTime: Int,
        val linger: Int,
    ) : AppControlRequest() {
        override val serialNumber: String get() = deviceSn
        override val msgType: Int get() = 999
        override val json: JSONObject
            get() = JSONObject()
                .put("optionType", optionType)
                .put("isEnable", if (isEnable) 1 else 0)
                .put("motionDetectionEventTriggerTime", motionDetectionEventTriggerTime)
                .put("linger", linger)
    }
}
