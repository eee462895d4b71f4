/*
 * Singleton parser that ignores the payload and the context. It always reports an
 * UnknownNotification built from the header's command.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.core.UnknownNotification
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

/**
 * Dummy parser for unknown commands
 */
object NullPayloadParser : NotificationPayloadParser() {

    override fun parse(header: NotificationHeader, payload: JsonObject, context: JsonDeserializationContext): DeviceNotification {
        // The payload is never inspected, so any command routed here becomes unknown whatever its
        // content.
        return UnknownNotification(header.command, 3)
    }
}
