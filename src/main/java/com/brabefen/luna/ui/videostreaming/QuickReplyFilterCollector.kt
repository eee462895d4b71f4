/*
 * Passes quick reply responses to the wrapped collector and drops everything else.
 */
package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class QuickReplyFilterCollector<T>(private val collector: FlowCollector<Any?>):FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null fails this check too.
        if (value is XmMqttEvent.CommandResponse.QuickReply) {
            collector.emit(value)
        }
    }
}
