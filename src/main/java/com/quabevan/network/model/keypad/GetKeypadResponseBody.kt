/*
 * Describes a keypad as Gson reads it from a JSON response; every field is nullable, so absent
 * keys leave properties null.
 */
package com.quabevan.network.model.keypad

import com.google.gson.annotations.SerializedName

/**
 * Several JSON names differ from the property names, timestamps stay unparsed strings, and battery
 * arrives twice: batteryLevel as an interpreted string and batteryRaw as an integer reading.
 */
@Deprecated(message = "Please use KeypadEntity")
data class GetKeypadResponseBody(
    @SerializedName("_id")
    val id: String?,

    @SerializedName("serialNumber")
    val serialNumber: String?,

    @SerializedName("lockID")
    val lockId: String?,

    @SerializedName("appBrand")
    val appBrand: String?,

    @SerializedName("appID")
    val appId: String?,

    @SerializedName("createdAt")
    val created: String?,

    @SerializedName("updatedAt")
    val updated: String?,

    @SerializedName("cypher")
    val cypher: CypherData?,

    @SerializedName("currentFirmwareVersion")
    val firmwareVersion: String?,

    @SerializedName("batteryLevel")
    val interpretedBatteryLevel: String?,

    @SerializedName("batteryRaw")
    val rawBatteryLevel: Int?
)
