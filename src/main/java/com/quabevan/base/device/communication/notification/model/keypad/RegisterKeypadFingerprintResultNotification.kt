/*
 * Keypad fingerprint registration result whose keycode is read from the JSON key "keyCode".
 * Data-class equality covers command, keycode and slot only.
 */
package com.quabevan.base.device.communication.notification.model.keypad

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

data class RegisterKeypadFingerprintResultNotification(
    val command: Int,
    @SerializedName("keyCode") val keycode: String,
    val slot: Int) : AbstractDeviceNotification() {
    /**
     * The keycode goes through toMaskedString rather than being logged as it is.
     */
    override fun toString(): String {
        return "RegisterKeypadFingerprintResultNotification(keycode=${keycode.toMaskedString()}, slot=${slot})"
    }
}
