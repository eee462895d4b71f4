package com.brabefen.luna.model.doorbell

/** What a camera last reported about its battery and Wi-Fi link. */
data class EagleTelemetry(
    val batterySoc: Int?,
    val charging: Boolean,
    val chargingFull: Boolean,
    val chargeError: Boolean,
    val wifiSignal: Int?,
    val wifiFrequency: Int?,
    val ssId: String?,
    val bssId: String?,
    val bssidManufacturer: String?,
)
