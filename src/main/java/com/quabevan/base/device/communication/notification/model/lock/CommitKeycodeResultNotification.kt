/*
 * Reports the outcome of committing a credential: an optional error status plus the new keycode,
 * its slot and its type. Only the keycode is masked in toString.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

data class CommitKeycodeResultNotification(
    override val error: ErrorStatus?,
    /** New credential value */
    @SerializedName("keyCode")
    val keycode: String,
    val slot: Int,
    /** Credential type* */
    val type: Int
) : AbstractDeviceNotification(), HasErrorStatus {

    // The keycode is masked in the string form
    override fun toString() =
        "CommitKeycodeResultNotification(error=$error, keycode=${keycode.toMaskedString()}, slot=$slot, type=$type)"
}
