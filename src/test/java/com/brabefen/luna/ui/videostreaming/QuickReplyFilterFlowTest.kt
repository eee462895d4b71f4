/*
 * Sends a fixed four-event flow through QuickReplyFilterFlow and checks two things: only
 * QuickReply responses pass, in their original order, and QuickReplyMatcher picks the reply for
 * one serial.
 */
package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The video lock's quick-reply answer is taken from the MQTT events only for its own serial. */
class QuickReplyFilterFlowTest {

    /**
     * The connect event and the SN-1 Linger response must be dropped; SN-2 answers before SN-1, so
     * the serial decides the pick, not the position.
     */
    private val events = flowOf<Any?>(
        XmMqttEvent.ConnectedMQTT,
        XmMqttEvent.CommandResponse.AppControl.Linger("SN-1", true),
        XmMqttEvent.CommandResponse.QuickReply("SN-2", true),
        XmMqttEvent.CommandResponse.QuickReply("SN-1", false),
    )

    @Test
    fun onlyQuickRepliesPassAndTheLocksOwnAnswerIsPicked() = runBlocking {
        // flowOf is cold, so each QuickReplyFilterFlow call below collects all four events afresh.
        val replies = QuickReplyFilterFlow(events).toList()
        assertEquals(listOf("SN-2", "SN-1"), replies.map { (it as XmMqttEvent.CommandResponse.QuickReply).serialNumber })

        val answer = QuickReplyFilterFlow(events)
            .filterIsInstance<XmMqttEvent.CommandResponse.QuickReply>()
            .firstOrNull(QuickReplyMatcher("SN-1"))
        // The SN-1 reply was built with false, so isSuccess() must report false.
        assertEquals(false, answer?.isSuccess())

        val none = QuickReplyFilterFlow(events)
            .filterIsInstance<XmMqttEvent.CommandResponse.QuickReply>()
            .firstOrNull(QuickReplyMatcher("SN-3"))
        // No event carries SN-3, so the finite flow completes and firstOrNull yields null.
        assertNull(none)
    }
}
