/*
 * Declares Retrofit endpoints on the device's local setup server; each suspends and returns the
 * raw Response, so callers must check success and a possibly null body.
 */
package com.brabefen.luna.cameras.wifiprovisioning

import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface WifiSetupApi {

    @GET("/deviceinfo")
    suspend fun getDeviceInfo(): Response<EagleDeviceInfoDto>

    /**
     * The signature has no typed model and comes back as a generic JsonObject.
     */
    @GET("/devicesignature")
    suspend fun getDeviceSignature(): Response<JsonObject>

    @GET("/wifi_scan_result")
    suspend fun getWifiScanResult(): Response<EagleWifiScanResult>

    @GET("/wifi_scan_trigger")
    suspend fun triggerWifiScan(): Response<Unit>

    /**
     * The caller builds the RequestBody, including its content type; the reply stays unparsed.
     */
    @POST("/secure/network")
    suspend fun postWifiCredentials(@Body body: RequestBody): Response<ResponseBody>
}
