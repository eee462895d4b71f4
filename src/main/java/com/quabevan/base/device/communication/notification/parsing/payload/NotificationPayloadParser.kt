/*
 * Base for strategies that turn a notification payload into a DeviceNotification, given the
 * already parsed header and the Gson context.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject
import kotlin.reflect.KClass

abstract class NotificationPayloadParser {

    /**
     * Defaults to false. Subclasses can override it, either as a constant or from a constructor
     * argument.
     */
    open val payloadRequiresHeader: Boolean = false

    abstract fun parse(header: NotificationHeader, payload: JsonObject, context: JsonDeserializationContext): DeviceNotification?

    fun <T : Any> MutableMap<String, Class<out T>>.put(key: String, klass: KClass<out T>) {
        put(key, klass.java)
    }
}
