package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull

/**
 * The body of setLingerParam's timeout: sends the request once MQTT is connected and waits for
 * the first answer of type [klass] from the request's device. A connection failure ends the wait
 * with an empty answer.
 */
class LingerSender<T : XmMqttEvent.CommandResponse.AppControl>(
    private val repository: XmVideoStreamingRepository,
    private val klass: KClass<T>,
    private val request: AppControlRequest,
) : suspend (CoroutineScope) -> T? {
    override suspend fun invoke(scope: CoroutineScope): T? {
        val expands = XmExpands().apply {
            sn = request.serialNumber
            productId = request.productId
            wakeKey = request.wakeKey
        }
        val events = with(repository) {
            mqttResponseFlow.onConnected(SendLingerAppControlAction(repository, expands, request))
        }
        return AppControlEventFlow(events, klass, request)
            .filterIsInstance(klass)
            .firstOrNull(AppControlSerialMatcher(request))
    }
}
