/*
 * Suspending action that sends the chosen quick reply id, with its expands, through the
 * repository's MQTT manager.
 */
package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands

class SendQuickReplyAction(
    private val repository: XmVideoStreamingRepository,
    private val expands: XmExpands,
    private val replyId: Int): (suspend () -> Unit) {
    override suspend operator fun invoke() {
        repository.mqttManager.sendQuickReply(expands, replyId)
    }
}
