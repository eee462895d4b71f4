/*
 * Turns the unity-parameter part of a device notification's JSON payload into a
 * UnityParametersNotification. The parser reads getUnityParams first and falls back to
 * setUnityParams. Each entry whose key appears in the companion lookup is deserialized through
 * Gson into that key's registered parameter class. Every other entry becomes
 * UnityParameter.Unknown, holding its key plus raw value and error.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.model.UnityParameter
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.model.lock.UnityParametersNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

class UnityPayloadParser : NotificationPayloadParser() {
    override fun parse(
        header: NotificationHeader,
        payload: JsonObject,
        context: JsonDeserializationContext
    ): DeviceNotification {
        // If both properties are present, getUnityParams is used and setUnityParams is ignored.
        val params = payload["getUnityParams"] ?: payload["setUnityParams"]

        val paramsJson = params?.asJsonObject
            ?: throw DeviceNotificationException("Payload doesn't have getUnityParams or setUnityParams property")

        val unityParams: List<UnityParameter> = paramsJson.entrySet().mapNotNull { (key, jsonParam) ->
            val paramKey = parametersByKey[key]
            val param = if (paramKey != null) {
                context.deserialize<UnityParameter>(jsonParam, paramKey.paramClass)
            } else {
                // Parameters without a known key are kept as raw value/error pairs
                with(jsonParam.asJsonObject) {
                    // Unknown entries must be objects whose value is read as a byte and whose
                    // error is read as an int.
                    UnityParameter.Unknown(key, get("value").asByte, get("error").asInt)
                }
            }

            param
        }

        return UnityParametersNotification(unityParams)
    }

    companion object {
        /**
         * Maps each KEYS entry's param string to the entry itself, built once for the class; if
         * two entries share a param, associateBy keeps the last.
         */
        private val parametersByKey = UnityParameter.KEYS.associateBy { it.param }
    }
}
