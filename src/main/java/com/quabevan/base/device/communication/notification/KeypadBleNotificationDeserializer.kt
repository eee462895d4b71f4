/*
 * Turns a keypad packet into a typed notification. deserialize reads the integer "command" field
 * of the top-level object, and deserializeNotification looks that number up in the registry's
 * class map. Gson then binds the whole packet, command field included, to the matched class.
 */
package com.quabevan.base.device.communication.notification

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

internal class KeypadBleNotificationDeserializer(
    private val registry: KeypadNotificationRegistry = KeypadNotificationRegistry,
) : JsonDeserializer<DeviceNotification?> {

    private fun deserializeNotification(
        command: Int,
        payloadJson: JsonObject,
        context: JsonDeserializationContext
    ): DeviceNotification {
        // A number with no registered class fails here with DeviceNotificationException rather
        // than producing a null notification.
        val commandClass = registry.notificationClassByCommand[command]
            ?: throw DeviceNotificationException("Unsupported command $command")

        return context.deserialize(payloadJson, commandClass)
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DeviceNotification {
        val packetJson = json.asJsonObject
        // A packet without "command" makes get return null, so asInt throws before any lookup.
        val command = packetJson.get("command").asInt

        return deserializeNotification(command, packetJson, context)
    }
}
