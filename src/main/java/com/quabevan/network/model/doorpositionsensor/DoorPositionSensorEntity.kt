/*
 * Gson maps a door position sensor record from JSON, and the class exposes it as DeviceInfo. By
 * default, id, sn, udid and parentId are derived from the serialized sensor id, serial number and
 * lock id, while mac and name default to null.
 */
package com.quabevan.network.model.doorpositionsensor

import com.quabevan.base.device.communication.model.DoorPositionSensorMode
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.MacAddress
import com.google.gson.annotations.SerializedName

data class DoorPositionSensorEntity(
    @SerializedName("_id") val doorPositionSensorId: String,
    override val id: DeviceId = DeviceId.doorPositionSensor(doorPositionSensorId),
    @SerializedName("serialNumber") val serialNumber: String,
    override val sn: String = serialNumber,
    override val udid: String = doorPositionSensorId,
    override val mac: MacAddress? = null,
    override val name: String? = null,
    @SerializedName("lockID") val lockId: String,
    override val parentId: DeviceId? = DeviceId.lock(lockId),
    @SerializedName("houseID") val houseId: String,
    @SerializedName("location") val location: String,
    @SerializedName("settings") val settings: DoorPositionSensorSettings,
    @SerializedName("batteryInfo") val batteryInfo: DoorPositionSensorBatteryInfoResponse,
    @SerializedName("currentFirmwareVersion") val currentFirmwareVersion: String?,
    @SerializedName("batteryRaw") val batteryRaw: Int
) : DeviceInfo {

    /**
     * Wraps the mode so it nests under a "settings" JSON object.
     */
    data class DoorPositionSensorSettings(
        @SerializedName("mode") val mode: DoorPositionSensorMode
    )

    /**
     * Battery fields are kept raw: updatedAt, state and icon stay unparsed strings here.
     */
    data class DoorPositionSensorBatteryInfoResponse(
        @SerializedName("updatedAt") val updatedAt: String,
        @SerializedName("level") val level: Int,
        @SerializedName("state") val state: String,
        @SerializedName("icon") val icon: String
    )
}
