/*
 * Fixed timing limits and counts for BLE connections. Names ending in MILLIS are milliseconds, so
 * 180_000L is three minutes.
 */
package com.quabevan.base.device.communication.connection.ble

object BleConfig {
    const val FW_UPDATE_REBOOT_TIMEOUT_MILLIS = 180_000L
    const val INACTIVITY_DISCONNECTION_TIMEOUT_MILLIS = 90_000L
    const val LONG_OPERATION_CHECKPOINT_MILLIS = 25_000L
    const val OPERATION_TIMEOUT_MILLIS = 120_000L
    const val CONNECT_TIMEOUT_MILLIS = 20_000L
    /**
     * Unlike the MILLIS constants, this value and the counts below are Int.
     */
    const val CONNECT_RETRY_DELAY = 300
    const val CONNECT_RETRY_COUNT = 10
    const val DISCARD_OFFLINE_KEYS_AFTER_AUTH_FAILURE = 1
    const val AUTH_FAILURE_RECONNECTION_ATTEMPTS = 5
    const val DEVICE_RECORD_STALE_PERIOD_MILLIS = 10_000L
}
