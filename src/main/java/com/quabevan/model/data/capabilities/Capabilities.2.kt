package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

 /**
  * Closed set of per-device capability types; a `when` used as an expression must cover every
  * subtype, so adding one breaks those until updated. The base class is not Parcelable, only each
  * subtype is, so a value must be held by its subtype to go into a Parcel. Parcelize writes every
  * constructor property, so new properties need Parcelable-supported types. wifiFrequencies and
  * videoFormatOptions default to empty but may still be null.
  */
 sealed class Capabilities {

    /**
     * This is the parcelize class for Capabilities of Bridge
     */
    @Parcelize
     data class BridgeCapabilities(val numberOfDevicesSupported: Int, val standAlone: Boolean, val supportsQR: Boolean, val setupTypeSupported: List<String> = listOf(), val wifiFrequencies: List<String>? = listOf()) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of DoorPosition Sensor
     */
    @Parcelize
     data class DoorPositionSensorCapabilities(val chipset: List<String> = ArrayList(), val supportsBluetoothMTUExchange: Boolean, val disableBatteryAlert: Boolean, val uxCapabilities: DoorPositionSensorUxCapabilities) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of Doorbell
     */
    @Parcelize
     data class DoorbellCapabilities(val setupIP: String?, val hasDock: Boolean = false, val hasFloodlight: Boolean, val canDisableWiredChime: Boolean,
                                     val supportsPowerModes: Boolean, val supportsImageQualityAdjustment: Boolean, val hasIntegratedBridge: Boolean,
                                     val supportsAugustChime: Boolean, val videoAspectRatio: String?, val videoFormatOptions: List<VideoFormatOptions>? = listOf(),
                                     val batteryPoweredOnly: Boolean, val hasReplaceableFaceplate: Boolean, val motionSensitivityBounds: String?,
                                     val minVoltage: Int, val resetPatternType: Int, val installationInstructionsUrl: String?, val troubleshootingUrl: String?, val type: String?,
                                     val supportsWAC: Boolean, val aiModule: Boolean, val hasClientCertificate: Boolean, val localStorage: Boolean,
                                     val marsAuthMechanism: String?, val ringButton: Boolean, val softAPVersion: Int, val tcpKeepAlive: Boolean) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of Intercom
     */
    @Parcelize
     data class IntercomCapabilities(val unknown: Boolean = false) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of Lock
     */
    @Parcelize
     data class LockCapabilities(val aaPhone: Boolean, val createEkeyFlag: Boolean, val pushUnlock : Boolean,
                                 val wappAdministration: Boolean) : Capabilities(), Parcelable

}
