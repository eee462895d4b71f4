package com.brabefen.luna.network.http

import android.net.Network
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.GsonSingleton
import com.google.gson.JsonObject
import io.reactivex.Single
import java.net.Proxy
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * A device being set up, reached over its own access point: it takes the home network's credentials
 * (ssid, key = password, and the device's token when one is given).
 */
class BrabeFenWiFiDevice(
    private val api: BrabeFenBridgeAPI,
    private val deviceType: AAEDeviceType?,
    private val authToken: String?,
) {

    fun postWifiInfo(ssid: String, password: String): Single<JsonObject> =
        api.postWifiInfo(JsonObject().apply {
            addProperty("ssid", ssid)
            addProperty("key", password)
            authToken?.let { addProperty("token", it) }
        })

    /** The bridge's setup API on its access point; its address is the setting luna.bridge.setupRoot, else the bridge's own. */
    interface BrabeFenBridgeAPI {

        @POST("network")
        fun postWifiInfo(@Body body: JsonObject): Single<JsonObject>

        companion object {
            /** Reaches the bridge over [network] (the bridge's access point), not over the phone's default route. */
            @JvmStatic
            fun createBridgeAPI(network: Network): BrabeFenBridgeAPI =
                Retrofit.Builder()
                    .baseUrl(System.getProperty("luna.bridge.setupRoot") ?: "http://192.168.10.1/")
                    .addConverterFactory(GsonConverterFactory.create(GsonSingleton.get()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(OkHttpClient.Builder().proxy(Proxy.NO_PROXY).socketFactory(network.socketFactory).build())
                    .build()
                    .create(BrabeFenBridgeAPI::class.java)
        }
    }
}
