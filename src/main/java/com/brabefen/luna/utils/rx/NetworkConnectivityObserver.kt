/*
 * Wraps the default-network callback of ConnectivityManager in an Observable of internet
 * availability. Each subscription reads the active network once, registers its own callback, and
 * unregisters it on dispose. distinctUntilChanged drops repeats, such as a capabilities update
 * that keeps internet on.
 */
package com.brabefen.luna.utils.rx

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.Observable
import javax.inject.Inject
import javax.inject.Singleton

/** Emits whether the device has internet connectivity: the current state, then each change. */
@Singleton
class NetworkConnectivityObserver @Inject constructor(@ApplicationContext private val context: Context) {

    fun observe(): Observable<Boolean> = Observable.create<Boolean> { emitter ->
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                emitter.onNext(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }

            // Losing the default network counts as no internet until a network reports
            // capabilities again.
            override fun onLost(network: Network) {
                emitter.onNext(false)
            }
        }
        // Emitted before registering, so a subscriber gets the current state at once. No active
        // network, or no capabilities for it, counts as false.
        emitter.onNext(
            manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        )
        manager.registerDefaultNetworkCallback(callback)
        emitter.setCancellable { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
