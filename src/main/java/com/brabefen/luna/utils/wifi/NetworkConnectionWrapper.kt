package com.brabefen.luna.utils.wifi

import android.net.ConnectivityManager
import android.net.Network

/**
 * A network obtained by request, held until [close]: closing releases the request (the phone may leave the
 * network) and, when the app's traffic was bound to it, unbinds it.
 */
class NetworkConnectionWrapper(
    private val connectivityManager: ConnectivityManager,
    val network: Network,
    private val callback: ConnectivityManager.NetworkCallback,
    private val boundTraffic: Boolean
) {
    fun close() {
        if (boundTraffic) connectivityManager.bindProcessToNetwork(null)
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (ignored: IllegalArgumentException) {
            // Already released.
        }
    }

    override fun toString(): String = "NetworkConnectionWrapper(network=$network, boundTraffic=$boundTraffic)"
}
