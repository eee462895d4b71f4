package com.brabefen.luna.wifi.setup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.wifi.AcceptNetworkIf
import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper
import com.brabefen.luna.utils.wifi.NetworkRequestFuture
import com.brabefen.luna.utils.wifi.RequestErrorCode
import com.brabefen.luna.utils.wifi.WifiUtil

/**
 * Joining and leaving a Wi-Fi network the phone has configured (the way before Android 10, by its
 * network id): a device's access point during its setup, or the home network again afterwards.
 */
object APUtils {

    /**
     * Switches the phone to the configured network [networkId] and requests it with
     * [networkRequest]; the network the system offers is taken when its name contains [ssid] (or
     * when its name can't be read).
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun connectToWifiNetwork(
        context: Context,
        wifiManager: WifiManager,
        networkId: Int,
        networkRequest: NetworkRequest,
        ssid: String
    ): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable> {
        wifiManager.enableNetwork(networkId, true)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        return NetworkRequestFuture(connectivityManager, networkRequest, 0, false, AcceptNetworkIf { network ->
            WifiUtil.getSsidCompat(context, network)?.contains(ssid) ?: true
        }).get()
    }

    /** Leaves the network [networkId] and removes it from the phone's configured networks. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun disconnectAndForgetWifiNetwork(wifiManager: WifiManager, networkId: Int) {
        wifiManager.disconnect()
        wifiManager.removeNetwork(networkId)
    }
}
