package com.brabefen.luna.ui.setup.reskin

import android.os.Parcelable
import com.brabefen.luna.commons.model.AAEDeviceType
import kotlinx.parcelize.Parcelize

/**
 * Each entry point into setup. Only the two lock flows let the caller choose whether the product
 * selector shows (default false); the other modes fix it. Being Parcelable, any mode can travel in
 * a Bundle or navigation argument.
 */
@Parcelize
sealed class SetupMode(open val showProductSelector: Boolean) : Parcelable {
    /**
     * Add device from lock setup flow.
     */
    @Parcelize
    data class AddDeviceFromLockSetup(
        val lockId: String,
        val deviceTypes: List<AAEDeviceType>?,
        override val showProductSelector: Boolean = false
    ) : SetupMode(showProductSelector)
    /**
     * Add device from lock settings flow.
     */
    @Parcelize
    data class AddDeviceFromLockSetting(
        val lockId: String,
        val deviceTypes: List<AAEDeviceType>?,
        override val showProductSelector: Boolean = false
    ) : SetupMode(showProductSelector)
    /**
     * Add a new device, showing the product selector.
     */
    @Parcelize
    data class AddNewDevice(
        val lockId: String? = null
    ) : SetupMode(showProductSelector = true)
    /**
     * Add a new door position sensor device.
     */
    @Parcelize
    data class AddDoorPositionSensor(val lockId: String?) : SetupMode(showProductSelector = false)
    /**
     * Key fob setup mode.
     */
    @Parcelize @Suppress("ktlint:standard:object-name")
    data object FromKeyFobSetup : SetupMode(showProductSelector = false)
}
