package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper [FlowCollector] that delegates to the originating one and adds functionality to it during the emit.
 */
private class OnConnectedCollector<T>(
    private val collector: FlowCollector<T>,
    private val function: suspend () -> Unit
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The action finishes before the connected event reaches downstream collectors.
        if (value is XmMqttEvent.ConnectedMQTT) {
            function()
        }
        collector.emit(value)
    }
}
