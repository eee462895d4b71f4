package com.brabefen.luna.ui.setup.xmWifiSetup

import com.brabefen.luna.model.xmWifiSetup.VendorinfosResponse
import com.brabefen.luna.model.xmWifiSetup.XmWifiSetupResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/** The cloud calls of the Wi-Fi module setup. */
class XmWifiSetupRepository @Inject constructor(private val apiClient: BrabeFenAPIClientWrapper) {

    /** The cloud configuration of the [vendor] SDKs (e.g. "xunmei:sdk") for [platform]. */
    suspend fun xmGetWifiConfigureParams(platform: String, vendor: List<String>): AuResult<List<VendorinfosResponse>> =
        apiClient.getXmConfig(platform, vendor)

    /** A key for the module's Wi-Fi credentials; [retryToken] (from an earlier key) asks for a new one. */
    suspend fun xmGetWifiKey(
        lockSerialNumber: String,
        xmWifiModuleSerialNumber: String,
        retryToken: String?
    ): AuResult<XmWifiSetupResponse> = apiClient.getXmWifiKey(lockSerialNumber, xmWifiModuleSerialNumber, retryToken)
}
