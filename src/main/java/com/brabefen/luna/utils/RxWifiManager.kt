package com.brabefen.luna.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.brabefen.luna.Luna
import io.reactivex.Maybe
import io.reactivex.Single

/** The phone's Wi-Fi as Rx streams: scans, the current network, requests for a network and waits for one. */
@SuppressLint("MissingPermission")
object RxWifiManager {

    /** [errorCode]: [WIFI_DISABLED], [SCAN_FAILED] or [NETWORK_UNAVAILABLE]. */
    class RxWifiManagerError(val errorCode: Int, message: String) : Exception(message)

    const val WIFI_DISABLED = 0
    const val SCAN_FAILED = 1
    const val NETWORK_UNAVAILABLE = 2

    private fun wifi(context: Context): WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun connectivity(context: Context): ConnectivityManager =
        context.getSystemService(ConnectivityManager::class.java)!!

    private fun activeCapabilities(context: Context): NetworkCapabilities? =
        connectivity(context).let { it.getNetworkCapabilities(it.activeNetwork) }

    /** Whether the phone's active network is Wi-Fi. */
    @JvmStatic
    fun isWiFiActive(): Boolean =
        activeCapabilities(Luna.getApp())?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** Whether the phone's active network offers internet access. */
    @JvmStatic
    fun hasInternet(context: Context): Boolean =
        activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** The Wi-Fi network the phone is on (its BSSID is null when it is on none). */
    @JvmStatic
    fun getCurrentNetwork(context: Context): Single<WifiInfo> = Single.fromCallable { wifi(context).connectionInfo }

    /** Scans for Wi-Fi networks; fails with [WIFI_DISABLED] when Wi-Fi is off, [SCAN_FAILED] when no scan can run. */
    @JvmStatic
    fun scanNetworks(context: Context): Single<List<ScanResult>> = Single.create { emitter ->
        val manager = wifi(context)
        if (!manager.isWifiEnabled) {
            emitter.tryOnError(RxWifiManagerError(WIFI_DISABLED, "Wi-Fi is disabled"))
            return@create
        }
        val app = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                emitter.onSuccess(manager.scanResults.orEmpty())
            }
        }
        app.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        emitter.setCancellable { app.unregisterReceiver(receiver) }
        @Suppress("DEPRECATION")
        if (!manager.startScan()) {
            // A refused (throttled) scan still leaves the last results to read.
            val last = manager.scanResults.orEmpty()
            if (last.isEmpty()) emitter.tryOnError(RxWifiManagerError(SCAN_FAILED, "Wi-Fi scan failed"))
            else emitter.onSuccess(last)
        }
    }

    /** Asks for a network matching [request] (the Wi-Fi named [ssid]); emits it once available. */
    @JvmStatic
    fun requestNetwork(context: Context, request: NetworkRequest, ssid: String): Single<Network> = Single.create { emitter ->
        val manager = connectivity(context)
        var delivered = false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                delivered = true
                emitter.onSuccess(network)
            }

            override fun onUnavailable() {
                emitter.tryOnError(RxWifiManagerError(NETWORK_UNAVAILABLE, "Network $ssid is unavailable"))
            }
        }
        manager.requestNetwork(request, callback)
        // Once the network was handed on it stays requested; only a request given up is released.
        emitter.setCancellable { if (!delivered) manager.unregisterNetworkCallback(callback) }
    }

    /**
     * Waits until the phone is on the Wi-Fi named [ssid] (compared ignoring case when [ignoreCase]) and
     * emits that connection.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun waitUntilConnected(context: Context, ssid: String, ignoreCase: Boolean): Maybe<NetworkInfo> = Maybe.create { emitter ->
        val app = context.applicationContext
        val manager = wifi(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val info: NetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO) ?: return
                val current = manager.connectionInfo?.ssid?.removeSurrounding("\"")
                if (info.isConnected && current.equals(ssid, ignoreCase)) emitter.onSuccess(info)
            }
        }
        app.registerReceiver(receiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        emitter.setCancellable { app.unregisterReceiver(receiver) }
    }
}
