/*
 * Reports the outcome of an unlock by keycode: an ErrorStatus exposed through HasErrorStatus, the
 * keycode used and a battery reading.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

data class UnlockUsingKeycodeResultNotification(
        override val error: ErrorStatus?,

        @SerializedName("keyCode")
        val keycode: String,

        @SerializedName("battery")
        val battery: Int

) : AbstractDeviceNotification(), HasErrorStatus {

    /**
     * Shows the keycode only through toMaskedString in logs, while error and battery print
     * directly.
     */
    override fun toString(): String {
        return "UnlockUsingKeycodeResultNotification(error=${error}, battery=$battery, keycode=${keycode.toMaskedString()})"
    }
}
