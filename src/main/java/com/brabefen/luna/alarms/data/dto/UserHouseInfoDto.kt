/*
 * Gson-mapped house summary holding its ID, name and nested image information.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * HouseID and HouseName are capitalized JSON keys, unlike imageInfo.
 */
data class UserHouseInfoDto(
    @SerializedName("HouseID")
    val houseId: String,
    @SerializedName("HouseName")
    val houseName: String,
    @SerializedName("imageInfo")
    val imageInfo: ImageInfoDto
)
