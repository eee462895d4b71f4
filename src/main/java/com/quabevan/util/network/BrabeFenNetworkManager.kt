package com.quabevan.util.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** What the phone's active network allows now. */
class BrabeFenNetworkManager(context: Context) {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The active network's details; a phone with none can't send anything out. */
    val activeNetworkDetails: NetworkDetails
        get() {
            val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
            return NetworkDetails(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
        }

    /** [canAcceptOutboundTraffic]: the network reaches the internet. */
    data class NetworkDetails(val canAcceptOutboundTraffic: Boolean)
}
