/*
 * Joins the phone to a device's Wi-Fi access point through ConnectivityManager instead of
 * WifiManager's saved-network calls. create looks up both system services from the application
 * context and, on API 29 and up, wraps them in Api29WifiManagerWrapper. connectToDeviceNetwork
 * first asks the wrapper for a network id, then hands that id to connectToNetwork. That step
 * builds a WifiNetworkSpecifier for the SSID and optional BSSID, attaches it to an IOT_AP request,
 * and passes it to requestNetwork. requestNetwork picks an acceptance rule from the location
 * permissions and returns what NetworkRequestFuture.get() yields.
 */
package com.brabefen.luna.utils.wifi

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.isPermissionGranted
import org.slf4j.LoggerFactory

// Compat layer on top of WifiManager.
//
// We use ConnectivityManager to switch Wifi networks.
class WifiManagerCompat(
    private val wrapper: WifiManagerWrapper,
) {
    companion object {
        private val logger = LoggerFactory.getLogger(WifiManagerCompat::class.java)
        @JvmStatic
        fun create(context: Context): WifiManagerCompat {
            val appContext = context.applicationContext
            // A missing service is logged and then raised as IllegalStateException, so create
            // never returns a half-built instance.
            val wfCompat = appContext.getSystemService(WifiManager::class.java) ?: kotlin.run {
                logger.error("Could not find the Wifi Manager")
                throw IllegalStateException("Could not find the Wifi Manager")
            }
            val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: kotlin.run {
                logger.error("Could not find the Connectivity Manager")
                throw IllegalStateException("Could not find the Connectivity Manager")
            }

            // Get the Proper WiFi Manager based on API level.
            val wrapper = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> WifiManagerWrapper.Api29WifiManagerWrapper(context, wfCompat, cm)
                else -> {
                    TODO("Unsupported operation ATM, this may change in the revamp")
                }
            }

            return WifiManagerCompat(
                wrapper = wrapper,
            )
        }
    }



    /**
     * @param ssid: The target network SSID
     * @param bssid: null or the target network BSSID
     * @param bindTraffic: also bind the traffic to the response network
     * @param timeout: request timeout in milliseconds
     */
    fun connectToDeviceNetwork(
        ssid: String,
        bssid: String?,
        bindTraffic: Boolean = false,
        timeout: Int = 0
    ): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable> {
        // The order matters: connectToNetwork receives the id that addDeviceWifiConnection
        // returns, and every call uses the IOT_AP request shape.
        val networkId = wrapper.addDeviceWifiConnection(NetworkType.IOT_AP, ssid, bssid)
        return wrapper.connectToNetwork(NetworkType.IOT_AP, ssid, bssid, networkId, bindTraffic, timeout)
    }


    /**
     * OS Independent call that enables WiFi Communication
     */
    sealed class WifiManagerWrapper(
        val mContext: Context,
        val mWifiManager: WifiManager,
        val mConnectivityManager: ConnectivityManager
    ) {
        /**
         * Android Q implementation of adding a local network
         */
        class Api29WifiManagerWrapper(
            context: Context,
            wifiManager: WifiManager,
            connectivityManager: ConnectivityManager
        ) : WifiManagerWrapper(context, wifiManager, connectivityManager) {
            companion object {
                private val logger = LoggerFactory.getLogger(Api29WifiManagerWrapper::class.java.simpleName)
            }

            /**
             * This wrapper registers nothing and returns 0, so the connection depends only on the
             * request built in connectToNetwork.
             */
            override fun addDeviceWifiConnection(networkType: NetworkType, ssid: String, bssid: String?): Int {
                return 0
            }

            @RequiresApi(Build.VERSION_CODES.Q)
            override fun connectToNetwork(
                networkType: NetworkType,
                ssid: String,
                bssid: String?,
                networkId: Int,
                bindTraffic: Boolean,
                timeout: Int
            ): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable> {
                val network = WifiNetworkSpecifier.Builder().run {
                    setSsid(ssid)
                    if (bssid != null) {
                        // MacAddress.fromString needs a colon-separated form such as
                        // "aa:bb:cc:dd:ee:ff" and throws IllegalArgumentException on malformed
                        // text, before any request is made.
                        setBssid(MacAddress.fromString(bssid))
                    }
                    build()
                }

                // The specifier narrows the generic IOT_AP request down to this one SSID and
                // optional BSSID.
                val request = getNetworkRequestBuilder(networkType).apply {
                    setNetworkSpecifier(network)
                }.build()

                return requestNetwork(request, ssid, timeout, bindTraffic)
            }
        }

        /**
         * Requests an Android Network.
         */
        abstract fun connectToNetwork(
            networkType: NetworkType, ssid: String, bssid: String?, networkId: Int, bindTraffic: Boolean, timeout: Int
        ): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable>

        private fun matchesSsid(ssid: String, network: Network): Boolean {
            // This is a substring test, not equality: a target "Cam" accepts an SSID "Cam-1234". A
            // null or blank SSID is always rejected.
            val foundSsid = WifiUtil.getSsidCompat(mContext, network)?.takeIf { it.isNotBlank() && it.contains(ssid) }
            return foundSsid != null
        }

        /**
         * Used when SSID matching is off, so every network the system offers is accepted.
         */
        private fun acceptAnyNetwork(network: Network): Boolean {
            return true
        }


        fun getNetworkRequestBuilder(networkType: NetworkType): NetworkRequest.Builder {
            // The when covers every NetworkType constant, so adding a constant requires a new
            // branch here.
            val builder = when (networkType) {
                NetworkType.INTERNET -> NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                // Dropping INTERNET and TRUSTED lets a local access point with no internet
                // qualify. NOT_VPN and Wi-Fi transport keep the match on a real Wi-Fi link.
                NetworkType.IOT_AP -> NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) // Transport of choice.
            }

            return builder
        }

        /**
         * requestNetwork accepts a NetworkRequest and maps it to a NetworkConnectionWrapper
         *
         * With location permission granted only networks whose SSID contains [ssid] are accepted.
         */
        fun requestNetwork(
            networkRequest: NetworkRequest, ssid: String, requestTimeoutMs: Int, bindTraffic: Boolean
        ): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable> {
            // Both coarse and fine location must be granted. If either one is missing, SSID
            // matching is skipped and any offered network is accepted.
            val isLocationPermissionGranted = isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
            val acceptNetworkDecision =
                if (isLocationPermissionGranted) AcceptNetworkIf { theirNetwork ->
                    matchesSsid(ssid, theirNetwork)
                } else AcceptNetworkIf { theirNetwork ->
                    acceptAnyNetwork(theirNetwork)
                }
            // The timeout and bindTraffic values pass through unchanged. Their handling, including
            // what a timeout of 0 means, is left to NetworkRequestFuture.
            val networkRequestFuture = NetworkRequestFuture(
                mConnectivityManager, networkRequest, requestTimeoutMs, bindTraffic, acceptNetworkDecision
            )

            return networkRequestFuture.get()
        }

        abstract fun addDeviceWifiConnection(networkType: NetworkType, ssid: String, bssid: String?): Int
    }

    enum class NetworkType {
        INTERNET,
        IOT_AP
    }
}
