package com.brabefen.luna.network.http

import com.google.gson.annotations.SerializedName
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The coroutine-style calls of the app's cloud API: each answers an [ApiResponse].
 */
@Singleton
class BrabeFenAPIClientWrapper @Inject constructor(private val api: BrabeFenAPI) {

    suspend fun getMyApps(): ApiResponse<List<BrabeFenAPIClient.MyAppsResponse>> = wrap { api.getMyApps() }

    /** The server's answer to adding a doorbell to a house. */
    class AddDoorbellToHouseResponse(
        @SerializedName("doorbellID") val doorbellId: String
    )
}
