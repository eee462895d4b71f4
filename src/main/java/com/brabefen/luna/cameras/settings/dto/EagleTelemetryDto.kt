package com.brabefen.luna.cameras.settings.dto

import com.brabefen.luna.model.doorbell.EagleTelemetry
import com.google.gson.annotations.SerializedName

/** A camera's telemetry as the cloud sends it. */
data class EagleTelemetryDto(
    @SerializedName("battery_soc") val batterySoc: Int?,
    @SerializedName("charging") val charging: Boolean?,
    @SerializedName("charging_full") val chargingFull: Boolean?,
    @SerializedName("charge_error") val chargeError: Boolean?,
    @SerializedName("wifi_signal") val wifiSignal: Int?,
    @SerializedName("wifi_freq") val wifiFrequency: Int?,
    @SerializedName("ssid") val ssId: String?,
    @SerializedName("bssid") val bssId: String?,
    @SerializedName("bssid_manufacturer") val bssidManufacturer: String?,
) {
    companion object {
        /** A full, plausible telemetry, for the sample camera a screen shows before one is set up. */
        const val validDummyData = """{"battery_soc": 80, "charging": false, "charging_full": false,
            "charge_error": false, "wifi_signal": -50, "wifi_freq": 2400, "ssid": "Home",
            "bssid": "00:00:00:00:00:00", "bssid_manufacturer": "Unknown"}"""
    }
}

/** Missing flags read as false. */
fun EagleTelemetryDto.toEagleTelemetry() = EagleTelemetry(
    batterySoc = batterySoc,
    charging = charging == true,
    chargingFull = chargingFull == true,
    chargeError = chargeError == true,
    wifiSignal = wifiSignal,
    wifiFrequency = wifiFrequency,
    ssId = ssId,
    bssId = bssId,
    bssidManufacturer = bssidManufacturer,
)
