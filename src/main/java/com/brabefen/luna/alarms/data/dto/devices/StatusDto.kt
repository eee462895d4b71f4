package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Data transfer object that represents a device status.
 *
 * @property firmwareVersion The current firmware version of the device.
 * @property connectionQuality The connection quality of the device.
 * @property temperature The current temperature of the device.
 * @property fault If the device has an active fault.
 * @property lowBattery If the device has a low battery.
 * @property tamperOpen If the device is tampered.
 * @property contactOpen If the device contact is opened.
 * @property online If the device is online.
 * @property supervisionTimeout If the device supervision is timed out.
 */
data class StatusDto(
    @SerializedName("firmwareVersion") val firmwareVersion: String?,
    @SerializedName("connectionQuality") val connectionQuality: String?,
    @SerializedName("temperature") val temperature: Int?,
    @SerializedName("fault") val fault: Boolean?,
    @SerializedName("lowBattery") val lowBattery: Boolean?,
    @SerializedName("tamperOpen") val tamperOpen: Boolean?,
    @SerializedName("contactOpen") val contactOpen: Boolean?,
    @SerializedName("online") val online: Boolean?,
    @SerializedName("supervisionTimeout") val supervisionTimeout: Boolean?,
)
