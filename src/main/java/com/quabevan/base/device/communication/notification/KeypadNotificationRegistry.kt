/*
 * Builds a read-only map from keypad command number to the notification class that the keypad
 * deserializer binds a packet to. The map is filled once, when the object is initialised, from
 * AkParam constants through putCommandClass.
 */
package com.quabevan.base.device.communication.notification

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.model.keypad.FirmwareVersionNotification
import com.quabevan.base.device.communication.notification.model.keypad.RegisterKeypadFingerprintResultNotification
import com.quabevan.base.device.communication.notification.model.keypad.RemoveKeypadFingerprintResultNotification
import com.august.ble2.proto.keypad.KeypadConstants.AkParam

import kotlin.reflect.KClass

internal object KeypadNotificationRegistry {
    val notificationClassByCommand: Map<Int, Class<out DeviceNotification>> = buildMap {
        registerDefaultClasses(this)
    }

    private fun MutableMap<Int, Class<out DeviceNotification>>.putCommandClass(
        command: AkParam,
        klass: KClass<out DeviceNotification>
    ) {
        // The key is the constant's ordinal, its position in the enum, so a packet's integer
        // command must equal that position; inserting or reordering constants changes which number
        // maps to which class.
        put(command.ordinal, klass.java)
    }

    /**
     * put replaces an existing entry, so registering the same constant twice would keep only the
     * last class.
     */
    private fun registerDefaultClasses(classMap: MutableMap<Int, Class<out DeviceNotification>>) {
        classMap.putCommandClass(AkParam.AK_FINGERPRINT_REGISTER, RegisterKeypadFingerprintResultNotification::class)
        classMap.putCommandClass(AkParam.AK_FINGERPRINT_REMOVE, RemoveKeypadFingerprintResultNotification::class)
        classMap.putCommandClass(AkParam.AK_GET_FW_VERSION, FirmwareVersionNotification::class)
    }
}
