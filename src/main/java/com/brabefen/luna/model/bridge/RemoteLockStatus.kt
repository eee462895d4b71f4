package com.brabefen.luna.model.bridge

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A lock's state as its bridge reports it through the cloud: bolt and door, and the signal the
 * bridge has to the lock and to Wi-Fi. No answer ([json] null) means the bridge is offline.
 */
class RemoteLockStatus(val lockID: String?, json: JsonObject?) {

    val isBridgeOffline: Boolean = json == null
    val lockState: LockStatus = lockStatusOf(json.text("status"))
    val doorState: DoorState = doorStateOf(json.text("doorState"))
    val wifiRSSI: Int = json?.get("wifiRSSI")?.takeUnless(JsonElement::isJsonNull)?.asInt ?: 0
    val bleRSSI: Int = json?.get("bleRSSI")?.takeUnless(JsonElement::isJsonNull)?.asInt ?: 0
    val accessPointMacAddress: String = json.text("accessPointMacAddress") ?: DEFAULT_ACCESS_POINT_MAC_ADDRESS_VALUE
    val wifiBand: String = json.text("wifiBand") ?: DEFAULT_WIFI_BANDWIDTH_VALUE
    val networkSSID: String = json.text("networkSSID") ?: ""

    /** The "error" text of a remote operation's answer; null when it gave none. */
    val error: String? = json?.get("error")?.takeUnless(JsonElement::isJsonNull)
        ?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    /** Whether the state is settled (locked, unlocked, unlatched), not a movement or unknown. */
    val isComplete: Boolean
        get() = lockState == LockStatus.LOCKED || lockState == LockStatus.UNLOCKED || lockState == LockStatus.UNLATCHED

    /** Whether the bridge told the lock's state (locked, unlocked...). */
    fun hasKnownState(): Boolean = lockState != LockStatus.UNKNOWN

    companion object {
        /** The MAC address and band of a bridge that did not report them. */
        const val DEFAULT_ACCESS_POINT_MAC_ADDRESS_VALUE = ""
        const val DEFAULT_WIFI_BANDWIDTH_VALUE = ""

        private fun JsonObject?.text(key: String): String? = this?.get(key)?.takeUnless(JsonElement::isJsonNull)?.asString

        private fun lockStatusOf(status: String?): LockStatus = when (status?.lowercase()) {
            "locked" -> LockStatus.LOCKED
            "unlocked" -> LockStatus.UNLOCKED
            "locking" -> LockStatus.LOCKING
            "unlocking" -> LockStatus.UNLOCKING
            "unlatched" -> LockStatus.UNLATCHED
            "unlatching" -> LockStatus.UNLATCHING
            "jammed" -> LockStatus.FAILED_BRIDGE_ERROR_LOCK_JAMMED
            else -> LockStatus.UNKNOWN
        }

        private fun doorStateOf(state: String?): DoorState = when (state) {
            "closed" -> DoorState.CLOSED
            "ajar" -> DoorState.AJAR
            "wideOpen", "open" -> DoorState.OPEN
            "init" -> DoorState.INIT
            else -> DoorState.UNKNOWN
        }
    }
}
