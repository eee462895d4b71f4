/*
 * Collects the flow through onConnectedCollector, built from the downstream collector and
 * transform, and suspends until collection ends.
 */
package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun Flow<XmMqttEvent>.transformOnConnected(
    collector: FlowCollector<XmMqttEvent>,
    transform: (XmMqttEvent) -> Unit
): Unit =
    collect(onConnectedCollector(collector, transform))
