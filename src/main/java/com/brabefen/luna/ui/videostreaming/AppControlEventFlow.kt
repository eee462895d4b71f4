package com.brabefen.luna.ui.videostreaming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

internal class AppControlEventFlow(private val flow: Flow<XmMqttEvent?>,
                                   private val responseClass: KClass<*>,
                                   private val request: AppControlRequest) : Flow<XmMqttEvent?> {
    override suspend fun collect(collector: FlowCollector<XmMqttEvent?>) {
        // A new collector per collect, so connection failures reach each collector as responses of
        // type responseClass.
        flow.collect(AppControlEventCollector<XmMqttEvent?>(collector, responseClass, request))
    }

}
