package com.brabefen.luna.wifi.setup.push.impl.ap

import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The HTTP API a bridge serves on its own access point while it is being set up. */
interface BrabeFenAPBridgeAPI {

    @GET("deviceinfo")
    suspend fun getDeviceInfo(): Response<ResponseBody>

    @GET("publickey")
    suspend fun getEncryptionAlgorithmAndPublicKey(): Response<JsonObject>

    /** The body is the credentials encrypted with the bridge's public key. */
    @POST("secure/network")
    suspend fun postPublicKeyEncryptedWifiCredentials(@Body body: RequestBody): Response<ResponseBody>

    @POST("network")
    suspend fun postWifiCredentials(@Body body: RequestBody): Response<ResponseBody>
}
