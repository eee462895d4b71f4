package com.brabefen.luna.network.http

import com.brabefen.luna.model.User
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/** The app's cloud REST endpoints, as the client and its wrapper call them. */
interface BrabeFenAPI {

    @GET("users/apps/mine")
    suspend fun getMyApps(): Response<List<BrabeFenAPIClient.MyAppsResponse>>

    /** The feature switches the server sets for this version of the app. */
    @GET("appfeatures/{appVersion}")
    fun getAppFeatures(@Path("appVersion") appVersion: String): Single<JsonObject>

    @GET("users/me")
    fun getCurrentUser(): Single<User.UserInfo>

    @GET("users/houses/mine")
    fun getUserHouses(): Single<List<JsonObject>>

    @GET("houses/{houseID}")
    fun getHouse(@Path("houseID") houseID: String): Single<JsonObject>

    @GET("locks/{lockID}")
    fun getLock(@Path("lockID") lockID: String): Single<JsonObject>

    /** The user's locks, by lock id. */
    @GET("users/locks/mine")
    fun getUserLocks(): Single<JsonObject>
}
