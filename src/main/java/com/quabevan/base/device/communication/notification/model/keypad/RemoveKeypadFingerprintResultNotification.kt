/*
 * Keypad fingerprint removal result with a command code and slot. Equality and hashing use only
 * these two fields.
 */
package com.quabevan.base.device.communication.notification.model.keypad

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class RemoveKeypadFingerprintResultNotification(
    val command: Int,
    val slot: Int) : AbstractDeviceNotification() {
    override fun toString(): String {
        return "RemoveKeypadFingerprintResultNotification(command=${command}, slot=${slot})"
    }
}
