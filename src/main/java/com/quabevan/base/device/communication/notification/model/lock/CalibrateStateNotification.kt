/*
 * Carries a calibration state as an integer error code and a type read from the JSON field type.
 * Being a plain class, it gets no generated equals or copy.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString
import com.google.gson.annotations.SerializedName

class CalibrateStateNotification(
    val error: Int,
    @SerializedName("type")
    val type: Int,
) : AbstractDeviceNotification() {

    // The value is masked in the string form.
    override fun toString() = "CalibrateStateNotification(error=$error, keycode=${type.toMaskedString()})"
}
