/*
 * Generic parser that deserializes the whole payload into one fixed notification class through the
 * Gson context. The header flag is supplied per instance.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

class SimplePayloadParser(
    private val notificationClass: Class<out DeviceNotification>,
    override val payloadRequiresHeader: Boolean
) : NotificationPayloadParser() {

    override fun parse(header: NotificationHeader, payload: JsonObject, context: JsonDeserializationContext): DeviceNotification {
        // The header is ignored here. Any command or index the notification needs has to come from
        // the payload fields.
        return context.deserialize(payload, notificationClass)
    }
}
