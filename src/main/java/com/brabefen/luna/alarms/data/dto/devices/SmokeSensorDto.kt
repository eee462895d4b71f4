package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Data transfer object that represents a smoke sensor.
 *
 * @property name The sensor name.
 * @property id The sensor ID.
 * @property alarmId The alarm ID.
 * @property areaId The areas associated with this sensor
 * @property location The location of the sensor.
 * @property rfSupervisionEnabled If the sensor has RF supervision enabled or not.
 * @property serialNumber The sensor serial number
 * @property status The status of the sensor.
 * @property type The sensor type.
 *
 */
data class SmokeSensorDto(
    @SerializedName("name") val name: String,
    @SerializedName("_id") val id: String,
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("areaIDs") val areaId: List<String>?,
    @SerializedName("location") val location: String,
    @SerializedName("rfSupervisionEnabled") val rfSupervisionEnabled: Boolean,
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("status") val status: StatusDto?,
    @SerializedName("type") val type: String,
)
