/*
 * Holds the device-info JSON that /deviceinfo returns, mapped by Gson through its SerializedName
 * keys; only the serial number is non-nullable.
 */
package com.brabefen.luna.cameras.wifiprovisioning

import com.google.gson.annotations.SerializedName

data class EagleDeviceInfoDto(
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("firmwareVersion") val firmwareVersion: String?,
    @SerializedName("battery_voltage") val batteryVoltage: Float?,
    @SerializedName("battery_soc") val batterySoc: Int?,
    @SerializedName("onboarding_ready") val onboardingReady: Boolean?,
    @SerializedName("onboarding_status") val onboardingStatus: String?,
    @SerializedName("wifi_scan") val wifiScan: Boolean?,
    @SerializedName("onBoardingVersion") val onBoardingVersion: Int?,
    @SerializedName("onboard_signalling") val onboardingSignalling: Boolean?
)
