package com.brabefen.luna.orchestra.util.simplified

import com.brabefen.luna.model.Bridge

/** A lock's bridge as the access request screens need it: its id and whether it is online. */
data class BridgeInfo(val id: String, val status: String) {
    val isOnline: Boolean
        get() = status == STATUS_ONLINE

    companion object {
        const val STATUS_ONLINE = "online"
        const val STATUS_OFFLINE = "offline"

        fun fromBridge(bridge: Bridge): BridgeInfo =
            BridgeInfo(bridge.getID(), if (bridge.isOnline()) STATUS_ONLINE else STATUS_OFFLINE)
    }
}
