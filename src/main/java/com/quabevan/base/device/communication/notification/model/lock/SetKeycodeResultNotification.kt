/*
 * Holds the result a lock reports after a keycode is set in a given slot, with a type value; Gson
 * fills keycode from the JSON key keyCode.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

data class SetKeycodeResultNotification(
        @SerializedName("keyCode")
        val keycode: String,

        val slot: Int,

        val type: Int
) : AbstractDeviceNotification() {

    /**
     * Overrides the generated toString so that logs show the keycode only through toMaskedString,
     * while slot and type print unchanged.
     */
    override fun toString(): String {
        return "SetKeycodeResultNotification(keycode=${keycode.toMaskedString()}, slot=$slot, type=$type)"
    }
}
