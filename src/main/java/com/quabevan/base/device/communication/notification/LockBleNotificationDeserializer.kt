/*
 * Decodes a lock packet along one of two paths, fixed by isSecure when the deserializer is built.
 * Without security, the packet needs a "header" object whose magic selects one of two results. One
 * is an acknowledgement built straight from the header. The other is a response whose "payload"
 * object goes to the parser registered for the header's command. With security, the packet only
 * has to name a command and is bound to SecurityHandshakeNotification. Unknown commands, missing
 * parts and unknown magic raise DeviceNotificationException.
 */
package com.quabevan.base.device.communication.notification

import androidx.annotation.VisibleForTesting

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.model.lock.AcknowledgementNotification
import com.quabevan.base.device.communication.notification.model.lock.SecurityHandshakeNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import java.lang.reflect.Type

internal class LockBleNotificationDeserializer(
    private val registry: LockNotificationRegistry = LockNotificationRegistry,
    private val isSecure: Boolean,
) : JsonDeserializer<DeviceNotification?> {

    @VisibleForTesting
    internal fun parseHeaderlessNotification(
        json: JsonObject,
        context: JsonDeserializationContext
    ): DeviceNotification {
        // The whole packet is bound whatever command it names; the caller has only checked that a
        // command is present.
        return context.deserialize(json, SecurityHandshakeNotification::class.java)
    }

    @VisibleForTesting
    internal fun parseResponse(
        header: NotificationHeader,
        json: JsonObject,
        context: JsonDeserializationContext
    ): DeviceNotification? {
        val command = header.command
        val index = header.index
        val parser = registry.getPayloadParserByCommand(command)
            ?: throw DeviceNotificationException("Unknown command $command", command)
        // Gson returns null for an absent member, so a response without "payload" fails here; a
        // payload that is not a JSON object makes asJsonObject throw instead.
        val payloadJson = json.get("payload")?.asJsonObject
            ?: throw DeviceNotificationException("Response payload is null", command)

        // Some parsers read the header fields from the payload itself
        if (parser.payloadRequiresHeader) {
            // The keys are flat names containing a dot, not nested objects, and they are written
            // into the packet's own payload object, so the caller's tree is changed. For a header
            // with command "Lock", the payload gains "header.command": "Lock" plus the index under
            // "header.index".
            payloadJson.add("header.command", JsonPrimitive(command))
            payloadJson.add("header.index", JsonPrimitive(index))
        }

        return parser.parse(header, payloadJson, context)
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DeviceNotification? {
        val packetJson = json.asJsonObject
        val headerJson = packetJson.get("header")

        if (!isSecure) {
            if (headerJson == null) {
                throw DeviceNotificationException("The normal package response should contain a header")
            }

            val header = context.deserialize<NotificationHeader>(headerJson, NotificationHeader::class.java)

            // Magic values compare exactly, so any other spelling or case falls to the else
            // branch.
            return when (val magic = header.magic) {
                "Response" -> parseResponse(header, packetJson, context)
                "Acknowledge" -> {
                    AcknowledgementNotification(
                        command = header.command,
                        index = header.index
                    )
                }
                else -> throw DeviceNotificationException("Unsupported device notification format - unknown magic: $magic")
            }
        } else {
            val commandNode = packetJson.get("command")
            // The value is only checked, not used; an absent member reaches the exception below.
            commandNode?.asString
                ?: throw DeviceNotificationException("Command not obtainable from secure package response")

            return parseHeaderlessNotification(packetJson, context)
        }
    }
}
