package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

@Suppress("UNCHECKED_CAST")
internal class AppControlEventCollector<T>(private val collector: FlowCollector<XmMqttEvent?>,
                                                  private val responseClass: KClass<*>,
                                                  private val request: AppControlRequest):FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Events other than the four connection failures pass on unchanged. For those failures, responseClass
        // must accept (serialNumber, null); without a primary constructor, null is emitted
        // instead.
        var event: XmMqttEvent? =  value as XmMqttEvent?
        when(value) {
            is XmMqttEvent.ConfigError, is XmMqttEvent.KeySecretError, is XmMqttEvent.DisconnectMQTT, is XmMqttEvent.StopMQTT -> {
                // Connection failures are turned into an empty response for the pending request.
                event = responseClass.primaryConstructor?.call(request.serialNumber, null) as XmMqttEvent.CommandResponse.AppControl?
            }
            else -> {}
        }

        collector.emit(event)
    }
}
