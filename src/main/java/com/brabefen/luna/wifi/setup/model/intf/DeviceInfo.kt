package com.brabefen.luna.wifi.setup.model.intf

import android.os.Parcelable
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import kotlinx.parcelize.Parcelize

/**
 * What the Wi-Fi provisioning steps know of the device they work on: which device it is (and the lock it
 * belongs to), and the token the device is handed, if any. It travels in intents, so it is Parcelable.
 */
@Parcelize
data class DeviceInfo(
    val identification: Identification,
    val authToken: String? = null,
) : Parcelable {

    /** The device itself and the id of the lock it serves. */
    @Parcelize
    data class Identification(
        val device: ConnectedDevice,
        val lockId: String?,
    ) : Parcelable
}
