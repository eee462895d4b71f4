/*
 * Parses lock-parameter payloads by looking up the "param" string among the known LockParameter
 * keys. A known key deserializes the payload into that key's class; an unknown one becomes
 * LockParameter.Unknown. Either result is wrapped with the header's command.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.model.lock.LockParameterNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

class LockParameterPayloadParser : NotificationPayloadParser() {

    override fun parse(header: NotificationHeader, payload: JsonObject, context: JsonDeserializationContext): DeviceNotification {
        val param = payload["param"]?.asString ?: throw DeviceNotificationException("Payload doesn't have param property")
        // The whole payload, not only a value field, is deserialized into the key's parameter
        // class.
        keysByParam[param]?.let {
            val parameter = context.deserialize<LockParameter>(payload, it.paramClass)
            return LockParameterNotification(parameter, header.command)
        }
        // The fallback keeps the raw param name and needs a "value" entry that can be read as an
        // Int.
        return LockParameterNotification(LockParameter.Unknown(param, payload["value"].asInt), header.command)
    }

    companion object {
        /**
         * Built once per class. If two keys share a param string, associateBy keeps the last one.
         */
        private val keysByParam: Map<String, LockParameter.Key<LockParameter>> = LockParameter.KEYS.associateBy { it.param }
    }
}
