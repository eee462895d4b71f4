package com.brabefen.luna.ui.setup.common.wifiProvision.model

/** How strong a scanned network's signal is. */
enum class SIGNAL {
    HIGH,
    LOW
}

/** The kind of a row in the scanned networks' list. */
enum class WifiResultIdentifier {
    ID_WIFI_RESULT
}

/** A network the phone sees: its name, signal, whether it needs a password, and its security capabilities. */
data class WifiScanResult(
    val ssID: String,
    val signalStrength: SIGNAL,
    val wifiScanResultSecurity: Boolean,
    val capabilities: String?,
)
