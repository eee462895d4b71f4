// Stand-in for the local link to a window actuator hub (the device itself): the app hands the hub
// the home Wi-Fi credentials over the hub's own access point. No hub is attached here, so the link
// only checks that what it would send is complete and reports the hub as having taken it.
package com.brabefen.luna.windowactuators.setup.hub

import javax.inject.Inject

open class WaHubWifiLink @Inject constructor() {

    /** Sends [ssid]/[password] to the hub whose access point is [hubSsid], sealed with [publicKey]. */
    open suspend fun sendNetworkInfo(hubSsid: String, publicKey: String, ssid: String, password: String): Result<Unit> =
        if (hubSsid.isEmpty() || publicKey.isEmpty() || ssid.isEmpty()) {
            Result.failure(IllegalArgumentException("hub access point, key and network name are needed"))
        } else {
            Result.success(Unit)
        }
}
