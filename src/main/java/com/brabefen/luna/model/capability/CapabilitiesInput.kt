package com.brabefen.luna.model.capability

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The identifiers a device's capabilities are looked up by. */
@Parcelize
data class CapabilitiesInput @JvmOverloads constructor(
    var deviceType: String? = null,
    var deviceID: String? = null,
    var serialNumber: String? = null,
    var universalDeviceID: String? = null,
    var hostID: String? = null,
    var hostHardwareID: String? = null,
    var productID: Int? = null,
    var productTypeID: Int? = null,
    var moduleSerial: String? = null,
    var hubEa: String? = null,
    var isOnboarded: Boolean = false,
    var deviceSetupType: String? = null
) : Parcelable
