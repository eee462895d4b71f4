/*
 * Models a door position sensor as a parcelable device and builds it from three sources: a typed
 * response, a raw Gson object and an intermediary data object. Each builder maps its source onto
 * the same constructor, but the defaults differ. Firmware falls back to "0.0" in the first two
 * builders. Only the JSON builder fills absent strings with empty values and an absent battery
 * with "-1".
 */
package com.brabefen.luna.doorpositionsensors.model

import android.os.Parcelable

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.intermediary.DoorPositionSensorData
import com.google.gson.JsonObject

import kotlinx.parcelize.Parcelize

/**
 * Passes the fixed device type and its type name to the base class, along with the id and serial
 * number.
 */
@Parcelize
data class DoorPositionSensor(
    val deviceID: String,
    override val serialNumber: String,
    val lockID: String,
    val houseID: String,
    val location: String?,
    val currentFirmwareVersion: String,
    val batteryLevel: String
) : DoorPositionSensorDevice(
    AAEDeviceType.DOOR_POSITION_SENSOR,
    "DOOR_POSITION_SENSOR",
    deviceID,
    serialNumber
), Parcelable {
    companion object {

        /**
         * Key names read by fromJson; the id is stored under "_id", not under deviceID.
         */
        const val ID = "_id"
        const val SERIAL_NUMBER = "serialNumber"
        const val LOCK_ID = "lockID"
        const val HOUSE_ID = "houseID"
        const val LOCATION = "location"
        const val CURRENT_FIRMWARE_VERSION = "currentFirmwareVersion"
        const val BATTERY_RAW = "batteryRaw"
        const val SETTINGS = "settings"

        fun fromResponse(response: DoorPositionSensorResponse): DoorPositionSensor {
            return DoorPositionSensor(
                deviceID = response.doorPositionSensorId,
                serialNumber = response.serialNumber,
                lockID = response.lockID,
                houseID = response.houseID,
                location = response.location,
                currentFirmwareVersion = response.currentFirmwareVersion ?: "0.0",
                batteryLevel = response.batteryRaw.toString()
            )
        }

        fun fromJson(json: JsonObject): DoorPositionSensor {
            val deviceID = json.get(ID)?.asString ?: ""
            val serialNumber = json.get(SERIAL_NUMBER)?.asString ?: ""
            val lockID = json.get(LOCK_ID)?.asString ?: ""
            val houseID = json.get(HOUSE_ID)?.asString ?: ""
            // Location is nullable, but here an absent key yields an empty string rather than
            // null.
            val location = json.get(LOCATION)?.asString ?: ""
            val currentFirmwareVersion = json.get(CURRENT_FIRMWARE_VERSION)?.asString ?: "0.0"
            // Uses the element's JSON text rather than asString, so a numeric batteryRaw of 87
            // becomes "87"; an absent key gives "-1".
            val batteryLevel = json.get(BATTERY_RAW)?.toString() ?: "-1"

            return DoorPositionSensor(
                deviceID = deviceID,
                serialNumber = serialNumber,
                lockID = lockID,
                houseID = houseID,
                location = location,
                currentFirmwareVersion = currentFirmwareVersion,
                batteryLevel = batteryLevel
            )
        }

        fun fromData(data: DoorPositionSensorData) = DoorPositionSensor(
            deviceID = data.doorPositionSensorID,
            serialNumber = data.serialNumber,
            lockID = data.lockID,
            houseID = data.houseID,
            location = data.location,
            currentFirmwareVersion = data.firmwareVersion,
            batteryLevel = data.batteryLevel
        )
    }

    override fun describeContents(): Int {
        return 0
    }
}
