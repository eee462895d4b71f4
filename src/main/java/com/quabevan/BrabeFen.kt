package com.quabevan

import android.content.Context
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.quabevan.data.RemoteDataRepo
import com.quabevan.network.BrabeFenRESTAdapter
import com.quabevan.network.BrabeFenRESTClient

/**
 * The device library's shared state: the app context it works in, the signed-in account's access
 * token its cloud calls carry, and whether it logs in debug detail ([sdkConfig]).
 */
object BrabeFen {
    @JvmStatic
    var applicationContext: Context? = null

    @JvmStatic
    var accessToken: String? = null

    @JvmStatic
    val debugMode: Boolean
        get() = sdkConfig.debug

    /**
     * A client of the cloud REST API at the root the app's setting names now. No API key or pinned
     * certificate is configured here: the app's keys stay hidden, and the stand-in needs neither.
     */
    @JvmStatic
    fun restClient(): BrabeFenRESTClient = BrabeFenRESTClient(
        BrabeFenRESTAdapter.Builder(
            appFlavor = BuildConfig.FLAVOR_TYPE.name.lowercase(),
            apiRoot = BrabeFenAPIRestAdapter.getApiRoot(),
            apiKey = "",
            pubKey = "",
            version = "0.0.1",
            tokenExpiredCallback = null,
            needCertPin = false
        )
    )

    /** The app's Bluetooth manager, which the device library's lock connections ask for their links. */
    @JvmStatic
    fun getBrabeFenBluetoothManager(): com.brabefen.ble2.BrabeFenBluetoothManager =
        com.brabefen.ble2.BrabeFenBluetoothManager.getInstance()

    private var remote: RemoteDataRepo? = null
    private var remoteFor: String? = null

    /** The device library's cloud calls; rebuilt when the API root setting changes. */
    internal val remoteRepo: RemoteDataRepo
        @Synchronized get() {
            val root = BrabeFenAPIRestAdapter.getApiRoot()
            remote?.takeIf { remoteFor == root }?.let { return it }
            return RemoteDataRepo(restClient()).also { remote = it; remoteFor = root }
        }
}
