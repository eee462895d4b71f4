package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

/**
 * Contains master code
 *
 * @property error The error status of the result
 * @property slot The slot of the code
 * @property keycode The master code
 */
data class GetMasterCodeResultNotification(
    val error: ErrorStatus?,
    val slot: Int,
    @SerializedName("keyCode") val keycode: String
) : AbstractDeviceNotification() {
    /**
     * Masks the master code so that logging this notification does not print it in full, as the
     * generated data class toString would.
     */
    override fun toString(): String {
        return "GetMasterCodeResultNotification(error=$error, slot=$slot, keycode=${keycode.toMaskedString()})"
    }
}
