package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlin.reflect.KClass

// Sends the app control request once connected and waits for the first matching response of the given type.
private suspend fun <T : XmMqttEvent.CommandResponse> XmVideoStreamingRepository.setLingerParamInlined(
    klass: KClass<T>,
    request: AppControlRequest
) = onConnected(
    mqttResponseFlow,
    connectedHandler(
        this,
        XmExpands().apply {
            // The wake key, serial number and product id from the request travel in the expands;
            // firstOrNull yields null if no matching response arrives.
            sn = request.serialNumber
            productId = request.productId
            wakeKey = request.wakeKey
        },
        request
    )
).lingerFlow(klass, request).filterIsInstance(klass).firstOrNull(request.lingerResponsePredicate())
