/*
 * Keeps one connectivity flag in a state flow. It is seeded from the active network when the
 * singleton is built, then rewritten by a default-network callback, and the LiveData, the Flow and
 * the synchronous getter all read that same value.
 */
package com.brabefen.luna.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the phone has a network with internet access, kept up to date as networks come and go. */
@Singleton
class NetworkConnectionListener @Inject constructor(@ApplicationContext context: Context) {

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Must stay below manager: hasInternet() reads it, and properties initialize in declaration
     * order.
     */
    private val connected = MutableStateFlow(hasInternet())

    @get:JvmName("getIsConnectedLiveData")
    val isConnectedLiveData: LiveData<Boolean> = connected.asLiveData()

    init {
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                connected.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            override fun onLost(network: Network) {
                // Re-reads the active network instead of writing false, so losing a network that
                // another has already replaced still reads as connected.
                connected.value = hasInternet()
            }
        })
    }

    fun isCurrentlyConnected(): Boolean = connected.value

    /**
     * Exposes the same flow read-only; a collector gets the current value first, then only
     * changes.
     */
    fun isConnected(): Flow<Boolean> = connected as StateFlow<Boolean>

    private fun hasInternet(): Boolean =
        manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
