package com.brabefen.luna.alarms.model

import java.time.ZonedDateTime

/**
 * A house of the user as the alarm service describes it.
 */
data class UserHouse(
    val houseID: String,
    val houseName: String,
    val houseImage: HouseImage?,
) {
    val id: String
        get() = houseID

    data class HouseImage(
        val height: Int,
        val width: Int,
        val format: String,
        val createdAt: ZonedDateTime,
        val url: String,
        val secureUrl: String,
        val etag: String,
    )
}
