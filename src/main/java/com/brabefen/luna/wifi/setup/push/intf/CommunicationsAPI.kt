package com.brabefen.luna.wifi.setup.push.intf

import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Response

/** The HTTP API a device serves on its own access point while it is being set up. */
interface CommunicationsAPI {

    suspend fun getDeviceInfo(): Response<JsonObject>

    suspend fun getEncryptionAlgorithmAndPublicKey(): Response<JsonObject>

    suspend fun postPublicKeyEncryptedWifiCredentials(body: RequestBody): Response<JsonObject>

    suspend fun postWifiCredentials(body: RequestBody): Response<JsonObject>
}
