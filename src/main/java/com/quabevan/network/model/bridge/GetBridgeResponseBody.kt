/*
 * Gson model of a bridge response body, nesting a BridgeStatus and a list of
 * BasicLockConnectionInformation entries. Every field is nullable, so keys missing from the JSON
 * come through as null and callers must check each one.
 */
package com.quabevan.network.model.bridge

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName annotations hold the JSON keys, so renaming a property leaves parsing
 * unchanged while editing an annotation changes which key is read.
 */
data class GetBridgeResponseBody(
    @SerializedName("_id") val id: String?,
    @SerializedName("mfgBridgeID") val manufacturerId: String?,
    @SerializedName("deviceModel") val deviceModel: String?,
    @SerializedName("operative") val operative: Boolean?,
    @SerializedName("firmwareVersion") val firmwareVersion: String?,
    @SerializedName("hyperBridge") val supportsHyperBridge: Boolean?,
    @SerializedName("locks") val locks: List<BasicLockConnectionInformation>?,
    @SerializedName("status") val status: BridgeStatus?,
    @SerializedName("appID") val appId: String?,
    @SerializedName("wifiMacAddress") val wifiMacAddress: String?,
    @SerializedName("bridgeAuthToken") val bridgeAuthenticationToken: String?,
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("updatedAt") val updatedAt: String?,
)
