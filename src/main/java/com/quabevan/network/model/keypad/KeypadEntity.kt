package com.quabevan.network.model.keypad

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.MacAddress
import com.google.gson.annotations.SerializedName

/**
 * Used with Gson to deserialize JSON from keypad API endpoints.
 */
data class KeypadEntity(
        @SerializedName("_id")
        val keypadId: String? = null,

        override val id: DeviceId = DeviceId.keypad(keypadId ?: throw IllegalStateException("keypad id is null")),

        @SerializedName("serialNumber")
        val serialNumber: String? = null,
        override val sn: String = serialNumber ?: throw IllegalStateException("serial number is null"),

        override val udid: String = keypadId ?: throw IllegalStateException("keypad id is null"),

        override val mac: MacAddress? = null,

        override val name: String? = null,

        @SerializedName("lockID")
        val lockId: String? = null,

        override val parentId: DeviceId? = lockId?.let { DeviceId.lock(it) },

        @SerializedName("currentFirmwareVersion")
        val firmwareVersion: String? = null,

        @SerializedName("batteryLevel")
        val interpretedBatteryLevel: String? = null,

        @SerializedName("batteryRaw")
        val rawBatteryLevel: Int? = null,

        @SerializedName("createdAt")
        val created: String? = null,
        @SerializedName("updatedAt")
        val updated: String?,
        @SerializedName("cypher")
        val cypher: CypherData?,
        @SerializedName("appBrand")
        val appBrand: String?,
        @SerializedName("appID")
        val appId: String?
) : DeviceInfo
