package com.quabevan.model.data.capabilities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so every subclass sits in this module and package, and a when over Capabilities can be
 * exhaustive. The base class is not Parcelable; only subclasses that implement it can be parceled.
 */
sealed class Capabilities {
    /**
     * Parcelize builds the parcel code from the constructor properties, so VideoFormatOptions must
     * be a type Parcelize can write.
     */
    @Parcelize
    data class DoorbellCapabilities(
        val setupIP: String?,
        val hasDock: Boolean,
        val hasFloodlight: Boolean,
        val canDisableWiredChime: Boolean,
        val supportsPowerModes: Boolean,
        val supportsImageQualityAdjustment: Boolean,
        val hasIntegratedBridge: Boolean,
        val supportsAugustChime: Boolean,
        val videoAspectRatio: String?,
        val videoFormatOptions: List<VideoFormatOptions>?,
        val batteryPoweredOnly: Boolean,
        val hasReplaceableFaceplate: Boolean,
        val motionSensitivityBounds: String?,
        val minVoltage: Int,
        val resetPatternType: Int,
        val installationInstructionsUrl: String?,
        val troubleshootingUrl: String?,
        val type: String?,
        val supportsWAC: Boolean,
        val aiModule: Boolean,
        val hasClientCertificate: Boolean,
        val localStorage: Boolean,
        val marsAuthMechanism: String?,
        val ringButton: Boolean,
        val softAPVersion: Int,
        val tcpKeepAlive: Boolean
    ) : Capabilities(), Parcelable
}
