package com.quabevan.base.device.communication.model

import android.annotation.SuppressLint
import com.quabevan.base.logging.BrabeFenLogging

/**
 * Represents various reasons for device disconnection.
 */
enum class DisconnectionReason {
    NONE,
    UNKNOWN,
    NOT_SUPPORTED,
    SECURITY_EXCEPTION, // Fails to connect due SecurityException.
    LINK_UNAVAILABLE,   // Issue over link when connecting.
    MAC_UNAVAILABLE,    // MAC address unavailable.
    INIT_FAILED,        // Can't make connection due exception when getting the device instance.
    AUTH_FAILED,        // Auth procedure failed
    FAILED_TO_CONNECT,  // Failed to establish connection.
    UNREACHABLE,        // Device not reachable (out of range).
    TIMEOUT,            // Timeout reached and connection wasn't established.
    LINK_LOSS,          // Connection was lost with no reason.
    TERMINATE_LOCAL_HOST, // Disconnection requested by host side.
    TERMINATE_PEER_USER, // Disconnection requested by peer.
    GATT_ERROR,         // Out of range or certain error within the BLE stack.
    BRIDGE_OFFLINE,     // For loss of connection with peer bridge (Lock Aggregator).
    FATAL_PROTOCOL_ERROR, // Fatal protocol error after connection.
    CLIENT,

    CLIENT_INACTIVITY,

    OTA_UPDATE_COMPLETE,

    RECONNECTION;

    companion object {

        private val log = BrabeFenLogging.getLogger("DisconnectionReason")

        /**
         * byCode only ever returns TIMEOUT, UNKNOWN, TERMINATE_PEER_USER, TERMINATE_LOCAL_HOST,
         * LINK_LOSS, NOT_SUPPORTED or GATT_ERROR. The other entries never come from a code.
         */
        @SuppressLint("SwitchIntDef")
        internal fun byCode(code: Int): DisconnectionReason {
            // Codes -1, 0 and 5 map to UNKNOWN silently. Any other unlisted code also gives
            // UNKNOWN but logs a warning, so callers never get an exception.
            return when (code) {
                10 -> TIMEOUT
                -1,
                0 -> UNKNOWN

                2 -> TERMINATE_PEER_USER

                1 -> TERMINATE_LOCAL_HOST
                3 -> LINK_LOSS
                4 -> NOT_SUPPORTED
                5 -> UNKNOWN
                133 -> GATT_ERROR
                else -> {
                    log.w("Unknown disconnection reason: $code")
                    UNKNOWN
                }
            }
        }
    }
}
