/*
 * Sends an app control request for one device over MQTT and waits for a response of the requested
 * type, turning connection and configuration failures into an empty response.
 */
package com.brabefen.luna.ui.videostreaming

import com.xm.xm_mqtt.bean.XmExpands
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

@Suppress("unused")
private suspend fun <T : XmMqttEvent.CommandResponse.AppControl> XmVideoStreamingRepository.internalSendAppControlWithTimeout(
    eventClass: KClass<T>,
    request: AppControlRequest
): T? =
    withTimeout(XmVideoStreamingRepository.APP_CONTROL_TIMEOUT) {
        // The request's device identity and wake key go to connectedAction through this expand.
        val expand = XmExpands().apply {
            sn = request.serialNumber
            productId = request.productId
            wakeKey = request.wakeKey
        }
        // Responses for other serial numbers are skipped. The failure branch needs the event's
        // primary constructor to take exactly the serial number and a nullable value.
        val response = mqttResponseFlow
            .onConnected(
                action = { connectedAction(expand, request) }
            )
            .map {
                // Connection and configuration failures end the wait with an empty response for this device
                when (it) {
                    is XmMqttEvent.ConfigError,
                    is XmMqttEvent.KeySecretError,
                    is XmMqttEvent.DisconnectMQTT,
                    is XmMqttEvent.StopMQTT -> eventClass.primaryConstructor?.call(request.serialNumber, null)
                    else -> it
                }
            }
            .filterIsInstance(klass = eventClass)
            .firstOrNull { request.serialNumber == it.serialNumber }

        // This is null if the flow ends without a match. If no match arrives in time, withTimeout
        // throws TimeoutCancellationException instead of returning.
        response
    }
