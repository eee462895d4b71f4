package wifi

/** The home network a device is set up to join: its name, password and access point. */
data class WifiCredentials(
    val ssid: String,
    val password: String,
    val bssid: String,
)
