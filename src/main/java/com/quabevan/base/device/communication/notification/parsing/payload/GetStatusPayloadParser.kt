/*
 * Parses GetStatus payloads by reading the payload's "status" string and deserializing the whole
 * payload as the notification class mapped to that status. It relies on the base class's KClass
 * overload of put to fill the lookup table, and on the Gson context to build the result.
 */
package com.quabevan.base.device.communication.notification.parsing.payload

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.NotificationHeader
import com.quabevan.base.device.communication.notification.model.lock.ArmVersionNotification
import com.quabevan.base.device.communication.notification.model.lock.BatteryLevelNotification
import com.quabevan.base.device.communication.notification.model.lock.CurrentAngleNotification
import com.quabevan.base.device.communication.notification.model.lock.DateTimeNotification
import com.quabevan.base.device.communication.notification.model.lock.DoorLockStateNotification
import com.quabevan.base.device.communication.notification.model.lock.DoorStateNotification
import com.quabevan.base.device.communication.notification.model.lock.GitHashNotification
import com.quabevan.base.device.communication.notification.model.lock.LockEventCountNotification
import com.quabevan.base.device.communication.notification.model.lock.LockStateNotification
import com.quabevan.base.device.communication.notification.model.lock.ZWaveVersionNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject

class GetStatusPayloadParser : NotificationPayloadParser() {

    /**
     * This table is the only place the supported status values are listed; adding a status means
     * adding an entry here.
     */
    private val notificationClasses: Map<String, Class<out DeviceNotification>> =
        buildMap<String, Class<out DeviceNotification>> {
            put("LOCK_STATE", LockStateNotification::class)
            put("LOCK_EVENTS_UNREAD", LockEventCountNotification::class)
            put("RTC", DateTimeNotification::class)
            put("DOOR_STATE", DoorStateNotification::class)
            put("DOOR_LOCK_STATE", DoorLockStateNotification::class)
            put("ZWAVE_VERSION", ZWaveVersionNotification::class)
            put("ARM_VERSION", ArmVersionNotification::class)
            put("GIT_HASH", GitHashNotification::class)
            put("BAT_LEVEL", BatteryLevelNotification::class)
            put("CURRENT_ANGLE", CurrentAngleNotification::class)
        }
    /**
     * For example, the payload {"status":"BAT_LEVEL", ...} is deserialized as
     * BatteryLevelNotification. The header is not used.
     */
    override fun parse(header: NotificationHeader, payload: JsonObject, context: JsonDeserializationContext): DeviceNotification {
        // A missing status throws instead of falling back to a default class.
        val status = payload["status"]?.asString ?: throw DeviceNotificationException("Payload doesn't have status property")
        return context.deserialize(
            payload,
            notificationClasses[status] ?: throw DeviceNotificationException("Unsupported command $status")
        )
    }
}
