/*
 * Forwards an app control request's message type and JSON to the repository's MQTT manager for the
 * given expands, then logs what was sent.
 */
package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands

fun sendAppControlRequest(repository: XmVideoStreamingRepository, expands: XmExpands, request: AppControlRequest) {
	repository.mqttManager.sendAppControl(expands, request.msgType, request.json)
	XmVideoStreamingRepository.logger.debug("send app control request {}, {}, {}", expands, request.msgType, request.json)
}
