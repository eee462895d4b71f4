package com.brabefen.luna.wifi.setup.status.monitor

/** Watches whether a device set up on Wi-Fi has reached the server. */
interface IConnectionMonitor {
    /** Whether the device is online now. */
    @Throws(InterruptedException::class)
    fun isConnectedToServer(): Boolean

    /** Waits until the device is online, at most [timeoutOverrideMs] (0 or less: the monitor's own timeout). */
    fun waitForServerConnection(timeoutOverrideMs: Long): Boolean
}
