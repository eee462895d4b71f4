/*
 * Suspending action that sends the request's message type and JSON as app control through the
 * repository's MQTT manager.
 */
package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands

internal class SendLingerAppControlAction(private val repository: XmVideoStreamingRepository,
                                          private val expands: XmExpands,
                                          private val request: AppControlRequest): (suspend () -> Unit) {
    override suspend fun invoke() {
        repository.mqttManager.sendAppControl(expands, request.msgType, request.json)
        // Runs only after the send returns without throwing.
        XmVideoStreamingRepository.logger.debug("send app control request {}, {}, {}", expands, request.msgType, request.json)
    }
}
