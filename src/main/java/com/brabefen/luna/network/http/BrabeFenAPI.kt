package com.brabefen.luna.network.http

import retrofit2.Response
import retrofit2.http.GET

/** The app's cloud REST endpoints, as the client and its wrapper call them. */
interface BrabeFenAPI {

    @GET("users/apps/mine")
    suspend fun getMyApps(): Response<List<BrabeFenAPIClient.MyAppsResponse>>
}
