package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Data transfer object that represents a Siren device.
 *
 * @property name The Siren name.
 * @property id The Siren ID.
 * @property alarmId The alarm ID.
 * @property areaId The areas associated with this Siren
 * @property location The location of the Siren.
 * @property rfSupervisionEnabled If the Siren has RF supervision enabled or not.
 * @property serialNumber The Siren serial number
 * @property status The status of the Siren.
 * @property tamperEnabled If the Siren has tamper detection enabled or not.
 * @property type The Siren type.
 * @property volume The volume level set in the Siren.
 * @property strobeEnabled If the Siren has the strobe light enabled or not.
 * @property comfortLedEnabled If the Siren has the comfort LED enabled or not.
 * @property entryExitToneEnabled If the Siren has the entry/exit tone enabled or not.
 *
 */
data class SirenDto(
    @SerializedName("name") val name: String,
    @SerializedName("_id") val id: String,
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("areaIDs") val areaId: List<String>?,
    @SerializedName("location") val location: String,
    @SerializedName("rfSupervisionEnabled") val rfSupervisionEnabled: Boolean,
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("status") val status: StatusDto?,
    @SerializedName("tamperEnabled") val tamperEnabled: Boolean?,
    @SerializedName("type") val type: String,
    @SerializedName("volume") val volume: String?,
    @SerializedName("strobeEnabled") val strobeEnabled: Boolean?,
    @SerializedName("comfortLedEnabled") val comfortLedEnabled: Boolean?,
    @SerializedName("entryExitToneEnabled") val entryExitToneEnabled: Boolean?,
)
