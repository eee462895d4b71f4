package com.brabefen.luna.network.http

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestImpl
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The app's cloud REST endpoints, as the client and its wrapper call them. */
interface BrabeFenAPI {

    @GET("users/apps/mine")
    suspend fun getMyApps(): Response<List<BrabeFenAPIClient.MyAppsResponse>>

    /** The feature switches the server sets for this version of the app. */
    @GET("appfeatures/{appVersion}")
    fun getAppFeatures(@Path("appVersion") appVersion: String): Single<JsonObject>

    /** Whether this app version should be upgraded. */
    @GET("appversions/{appVersion}/upgrade")
    fun getUpgradeInfo(@Path("appVersion") appVersion: String): Single<UpgradeInfoResponse>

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

    @POST("users")
    fun createUser(@Body body: JsonObject): Single<BrabeFenAPIClient.CreateUserResponse>

    @PUT("users/me")
    fun updateUser(@Body body: JsonObject): Single<Response<JsonObject>>

    @PUT("houses/{houseID}")
    fun updateHouse(@Path("houseID") houseID: String, @Body body: JsonObject): Single<JsonObject>

    @PUT("locks/{lockID}")
    fun updateLock(@Path("lockID") lockID: String, @Body body: JsonObject): Single<JsonObject>

    @PUT("locks/{lockID}/timezone")
    fun updateLockTimeZone(@Path("lockID") lockID: String, @Body body: JsonObject): Single<JsonObject>

    @DELETE("locks/{lockID}/{userID}")
    fun removeUserFromLock(@Path("lockID") lockID: String, @Path("userID") userID: String): Single<JsonObject>

    @GET("hosthardware/{hostHardwareID}")
    fun getHostHardware(@Path("hostHardwareID") hostHardwareID: String): Single<JsonObject>

    @DELETE("bridges/{bridgeID}")
    fun deleteBridge(@Path("bridgeID") bridgeID: String): Single<JsonObject>

    @GET("bridges/{bridgeID}/offlinenotifications")
    fun getOfflineNotifications(@Path("bridgeID") bridgeID: String): Single<JsonObject>

    @PUT("bridges/{bridgeID}/offlinenotifications")
    fun setOfflineNotifications(@Path("bridgeID") bridgeID: String, @Body body: JsonObject): Single<JsonObject>

    /** Registers the device's push token for the signed-in user. */
    @PUT("users/pushnotifications/mine")
    fun registerPushToken(@Body body: JsonObject): Single<JsonObject>

    @GET("users/{userID}")
    suspend fun getUserInfo(@Path("userID") userID: String): Response<User.UserInfo>

    @GET("bridges/{bridgeID}")
    suspend fun getBridge(@Path("bridgeID") bridgeID: String): Response<Bridge>

    /** Links a third-party account of [type]; the step token proves a fresh sign-in. */
    @PUT("users/linkedaccounts/{type}")
    suspend fun linkAccount(
        @Path("type") type: String, @Header("x-step-token") stepToken: String, @Body body: JsonObject
    ): Response<JsonObject>

    @DELETE("users/linkedaccounts/{type}")
    suspend fun delinkAccount(@Path("type") type: String, @Header("x-step-token") stepToken: String): Response<JsonObject>

    /** Where the lock is, as the user described it for service providers. */
    @GET("orchestra/locks/{lockID}/description")
    suspend fun getLockDescription(@Path("lockID") lockID: String): Response<LockDescriptionModel>

    @PUT("orchestra/locks/{lockID}/description")
    suspend fun putLockDescription(@Path("lockID") lockID: String, @Body body: LockDescriptionModel): Response<SuccessResponse>

    @DELETE("orchestra/locks/{lockID}/description")
    suspend fun deleteLockDescription(@Path("lockID") lockID: String): Response<SuccessResponse>

    /** Service providers' requests for access to the user's locks. */
    @GET("orchestra/accessrequests/mine")
    suspend fun getAccessRequests(): Response<List<AccessRequestImpl>>

    @GET("orchestra/accessrequests/{requestID}")
    suspend fun getAccessRequest(@Path("requestID") requestID: String): Response<AccessRequestImpl>

    /** Grants or denies a request, as the command says. */
    @PUT("orchestra/accessrequests/{requestID}")
    suspend fun answerAccessRequest(@Path("requestID") requestID: String, @Body command: JsonObject): Response<JsonObject>

    @DELETE("orchestra/accessrequests/{requestID}")
    suspend fun revokeAccessRequest(@Path("requestID") requestID: String): Response<JsonObject>
}
