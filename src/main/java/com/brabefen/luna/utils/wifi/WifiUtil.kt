package com.brabefen.luna.utils.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

/** Wi-Fi bands and scan results. */
object WifiUtil {

    /** The 2.4 GHz band, in MHz (inclusive). */
    @JvmField
    val FREQUENCY_RANGE_2DOT4_GHZ = 2400..2495

    /** The 5 GHz band, in MHz (inclusive). */
    @JvmField
    val FREQUENCY_RANGE_5_GHZ = 4900..5900

    /** One result per network name, the strongest; results keep the order of their first appearance. */
    @JvmStatic
    fun removeDuplicateResults(results: List<ScanResult>): List<ScanResult> {
        val bySsid = LinkedHashMap<String, ScanResult>()
        for (result in results) {
            val kept = bySsid[result.SSID]
            if (kept == null || result.level > kept.level) bySsid[result.SSID] = result
        }
        return bySsid.values.toList()
    }

    /** The name (without quotes) of the Wi-Fi network [network], or null when the system doesn't tell it. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getSsidCompat(context: Context, network: Network): String? {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm?.getNetworkCapabilities(network)?.transportInfo as? WifiInfo
        } else {
            context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo
        }
        return info?.ssid?.takeIf { it != WifiManager.UNKNOWN_SSID }?.removeSurrounding("\"")
    }
}
