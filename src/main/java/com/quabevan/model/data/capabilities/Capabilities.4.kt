package com.quabevan.model.data.capabilities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so a when over Capabilities needs no else branch; new subtypes must stay in this package
 * and module.
 */
sealed class Capabilities {

    // Parcelable value holding the hub's device details, Wi-Fi, chip and UX capabilities.
    @Parcelize
    data class HubCapabilities(
        val deviceVersion: String?,
        val modelID: String?,
        val wifiFrequencies: List<String>?,
        val numberOfDevicesSupported: HubSupportedDeviceType?,
        val standAlone: Boolean?,
        val chipSets: ChipSets?,
        val uxCapabilities: HubUxCapabilities?
    ) : Capabilities(), Parcelable

}
