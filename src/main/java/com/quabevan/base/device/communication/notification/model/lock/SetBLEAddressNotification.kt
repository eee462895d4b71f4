/*
 * Carries a lock notification's error code, type and MAC address; Gson reads the address from the
 * JSON key mac_address as a list of integers.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class SetBLEAddressNotification(
        val error: Int,

        @SerializedName("mac_address")
        val macAddress: List<Int>,

        val type: Int
) : AbstractDeviceNotification()
