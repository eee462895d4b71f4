/*
 * Predicate accepting a quick reply response only when its serial number equals the given one.
 */
package com.brabefen.luna.ui.videostreaming

class QuickReplyMatcher(private val serialNumber: String): suspend (XmMqttEvent.CommandResponse.QuickReply) -> Boolean {
    override suspend operator fun invoke(reply: XmMqttEvent.CommandResponse.QuickReply): Boolean =
        serialNumber == reply.serialNumber
}
