package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the quick reply responses of the upstream flow.
internal class QuickReplyFilterFlow(private val flow: Flow<Any?>) : Flow<Any?> {
    /**
     * Each collect collects the upstream again; the filter keeps no state between collections.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(QuickReplyFilterCollector<Any?>(collector))
    }
}
