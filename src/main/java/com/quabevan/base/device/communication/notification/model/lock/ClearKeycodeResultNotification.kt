/*
 * Reports the result of clearing one keycode: an optional error status, slot, credential type and
 * keycode, each nullable when the device omits it. Only the keycode is masked in toString.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

data class ClearKeycodeResultNotification(
    override val error: ErrorStatus?,
    /** Key slot */
    @SerializedName("slot")
    val slot: Int?,
    /** Credential type* */
    @SerializedName("type")
    val type: Int?,
    @SerializedName("keyCode")
    val keycode: String?
) : AbstractDeviceNotification(), HasErrorStatus {

    // The keycode is masked in the string form
    override fun toString() =
        "ClearKeycodeResultNotification(error=$error, type=$type, slot=$slot, keycode=${keycode.toMaskedString()})"
}
