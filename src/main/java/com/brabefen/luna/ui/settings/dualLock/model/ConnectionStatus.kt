package com.brabefen.luna.ui.settings.dualLock.model

/** How the dual lock try-out screen reaches the lock: seamlessly (connecting, remotely or over Bluetooth) or by remote only. */
enum class ConnectionStatus {
    UNKNOWN,
    SEAMLESS_CONNECTING,
    SEAMLESS_REMOTE,
    SEAMLESS_BLE,
    REMOTE_ON,
    REMOTE_OFF
}
