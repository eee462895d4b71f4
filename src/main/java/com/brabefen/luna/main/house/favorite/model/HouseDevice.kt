/*
 * Gson model of one device in the house devices payload; every field is nullable, since Gson
 * leaves a missing JSON key null.
 */
package com.brabefen.luna.main.house.favorite.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps keys such as deviceID onto camel-case properties; category resolves through
 * DeviceCategory's lowercase Gson names, and an unmatched string becomes null.
 */
data class HouseDevice(
    @SerializedName("deviceID") val deviceId: String?,
    @SerializedName("deviceName") val deviceName: String?,
    @SerializedName("deviceType") val deviceType: String?,
    @SerializedName("universalDeviceID") val universalDeviceId: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("cardSize") val cardSize: String?,
    @SerializedName("cardStatus") val cardStatus: String?,
    @SerializedName("defaultIcon") val defaultIcon: String?,
    @SerializedName("latestOperationDate") val latestOperationDate: Int?,
    @SerializedName("groupsLength") val groupsLength: Int?,
    @SerializedName("category") val category: DeviceCategory?,
)
