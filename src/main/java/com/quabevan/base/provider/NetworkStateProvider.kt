package com.quabevan.base.provider

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Provides network connectivity state information by observing system events.
 *
 * This class tracks network state changes in real-time using ConnectivityManager callbacks
 * and exposes the current state as a StateFlow that can be collected by multiple observers.
 *
 * @property context Application context required for accessing system services
 */
class NetworkStateProvider(private val context: Context) {

    /**
     * Throws IllegalArgumentException for any other context. The provider holds its context for as
     * long as it exists, and the shared instance is never cleared.
     */
    init {
        require(context is Application) {
            "Application context is required"
        }
    }

    /**
     * Every state update is launched here, so network queries and sends run on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    companion object {
        private val logger: Logger = BrabeFenLogging.getLogger("NetworkStateProvider")

        // Shared instance, created on first use
        @SuppressLint("StaticFieldLeak")
        private var sharedInstance: NetworkStateProvider? = null

        /**
         * Gets or creates the shared NetworkStateProvider instance.
         *
         * @param context Context whose application context is used if the instance hasn't been created yet
         * @return The shared NetworkStateProvider instance
         */
        @Synchronized
        fun getInstance(context: Context): NetworkStateProvider {
            // Only the first caller's context is used. @Synchronized keeps two threads from both
            // creating an instance.
            return sharedInstance ?: NetworkStateProvider(context.applicationContext).also {
                sharedInstance = it
            }
        }
    }

    /**
     * A StateFlow that emits the current network state and updates when connectivity changes.
     *
     * The state is initialized with the current connectivity status and updates asynchronously
     * as network conditions change. This flow is conflated to prevent backpressure, meaning
     * only the most recent value is kept.
     *
     * The flow is shared among collectors and starts when the first collector subscribes,
     * keeping the underlying network callback active for 30 seconds after the last collector
     * unsubscribes.
     */
    private val networkStateLazy = lazy { buildNetworkStateFlow() }

    /**
     * Built on first access, so the system service is only looked up when someone asks for state.
     * All callers then share this one flow.
     */
    private val networkStateFlow: Flow<NetworkState> get() = networkStateLazy.value

    /**
     * Gets the current network state.
     *
     * @return The current NetworkState
     */
    suspend fun getNetworkState(): NetworkState {
        // Suspends until a real reading exists. With replay expiry 0 the cached value resets to
        // null when the callback stops, so a value from before a pause is never returned.
        return networkStateFlow.first()
    }

    /**
     * Observes changes in network connectivity state.
     *
     * @return A flow of NetworkState updates
     */
    fun observeNetworkState(): Flow<NetworkState> {
        return networkStateFlow
    }

    private fun buildNetworkStateFlow(): Flow<NetworkState> {
        val connectivityManager =
            context.getSystemService(ConnectivityManager::class.java) ?: error("connectivityManager is null")
        return callbackFlow {
            val networkCallback =
                object : ConnectivityManager.NetworkCallback() {
                    // Every callback ignores its arguments and re-queries the active network
                    // instead.
                    override fun onBlockedStatusChanged(
                        network: Network,
                        blocked: Boolean,
                    ) {
                        updateNetworkState(connectivityManager)
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        updateNetworkState(connectivityManager)
                    }

                    override fun onLost(network: Network) {
                        // The lost network is excluded in case the manager still reports it as
                        // active during this callback.
                        updateNetworkState(connectivityManager, network)
                    }

                    override fun onUnavailable() {
                        updateNetworkState(connectivityManager)
                    }
                }

            // Emits once before registering, so collectors get a value even if no callback
            // follows.
            updateNetworkState(connectivityManager)
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            // Runs when sharing stops, 30 seconds after the last collector leaves.
            awaitClose {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
        }.distinctUntilChanged()
            .onEach { state ->
                logger.i("Network state: $state")
            }
            .stateIn(
                scope,
                SharingStarted.WhileSubscribed(30_000, 0),
                null
            )
            .filterNotNull()
    }

    /**
     * Updates the network state based on current connectivity information.
     *
     * This method evaluates the active network and its capabilities to determine
     * if we have proper internet connectivity.
     *
     * @param connectivityManager The ConnectivityManager to query
     * @param excludeNetwork Optional network to exclude from checks (e.g., when a network is lost)
     */
    private fun ProducerScope<NetworkState>.updateNetworkState(
        connectivityManager: ConnectivityManager,
        excludeNetwork: Network? = null,
    ) = scope.launch {
        val activeNetwork = connectivityManager.activeNetwork
        val isConnected =
            if (activeNetwork != null && activeNetwork != excludeNetwork) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                // Check if network has internet capability
                val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                // Null capabilities count as offline too. The capabilities are logged only in that
                // case.
                if (!hasInternet) {
                    logger.d("updateNetworkState(): active network capabilities = $capabilities")
                }
                hasInternet
            } else {
                false
            }

        // ONLINE needs only the internet capability on the active network, not a confirmed working
        // connection.
        send(if (isConnected) NetworkState.ONLINE else NetworkState.OFFLINE)
    }
}
