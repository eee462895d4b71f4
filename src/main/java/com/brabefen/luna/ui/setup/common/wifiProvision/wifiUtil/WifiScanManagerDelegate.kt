/*
 * Runs a Wi-Fi scan for setup screens and reports each outcome to the listener. startWifiScan
 * checks location and Wi-Fi state, then starts a scan. Results arrive later through a broadcast
 * receiver, so registerBroadCast must be called before the scan and unRegisterBroadCast
 * afterwards.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.brabefen.luna.utils.LocationUtils

class WifiScanManagerDelegate(
    val application: Application,
    val listener: OnWifiScanResultReceived
) {

    enum class WifiScanErrorType{
        LOCATION_DISABLED,
        WIFI_DISABLED,
        WIFI_SCAN_FAILED,
        /**
         * A successful startScan reports this value, so not every value here is an error.
         */
        WIFI_SCAN_IN_PROCESS
    }

    private val wifiManager: WifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager

    interface OnWifiScanResultReceived{
        fun wifiScanResultReceived(scanResult: List<ScanResult>)
        fun handleWifiScanState(error: WifiScanErrorType)
    }

    private var scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only SCAN_RESULTS_AVAILABLE_ACTION reaches this receiver, because of the filter set
            // in registerBroadCast.
            listener.wifiScanResultReceived(wifiManager.scanResults)
        }
    }

    fun triggerScan(){
        val success = wifiManager.startScan()
        // A false result means the system refused to start a scan.
        if (!success) {
            // scan failure handling
            listener.handleWifiScanState(WifiScanErrorType.WIFI_SCAN_FAILED)
        } else {
            listener.handleWifiScanState(WifiScanErrorType.WIFI_SCAN_IN_PROCESS)
        }
    }

    fun registerBroadCast(){
        application.registerReceiver(
            scanReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )
    }

    fun unRegisterBroadCast(){
        application.unregisterReceiver(scanReceiver)
    }

    fun startWifiScan(){
        // Location is checked before Wi-Fi, so each call reports exactly one state or starts one
        // scan.
        if(LocationUtils.isLocationDisabled(application)){
            listener.handleWifiScanState(WifiScanErrorType.LOCATION_DISABLED)
        }
        else if(!wifiManager.isWifiEnabled){
            listener.handleWifiScanState(WifiScanErrorType.WIFI_DISABLED)
        }
        else {
            triggerScan()
        }
    }

}
