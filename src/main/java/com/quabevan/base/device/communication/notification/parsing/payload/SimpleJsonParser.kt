/*
 * Parser that skips typed deserialization and keeps the raw payload JsonObject. It wraps the
 * payload in a JsonNotification together with the header's command and index.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.model.lock.JsonNotification
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

internal class SimpleJsonParser : NotificationPayloadParser() {

    override val payloadRequiresHeader: Boolean
        get() = false

    override fun parse(
        header: NotificationHeader,
        payload: JsonObject,
        context: JsonDeserializationContext
    ): DeviceNotification{
        // The payload object is passed on as is, so callers read its fields themselves.
        return JsonNotification(header.command, header.index, payload)
    }
}
