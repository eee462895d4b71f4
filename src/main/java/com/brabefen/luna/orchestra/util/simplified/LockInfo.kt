package com.brabefen.luna.orchestra.util.simplified

import com.brabefen.luna.model.Lock

/** What the access request screens show of a lock: its name, its house, its bridge and the owner's door description. */
data class LockInfo(
    val id: String,
    val name: String,
    val houseInfo: HouseInfo,
    val bridgeInfo: BridgeInfo?,
    val lockDescription: String?
) {
    data class HouseInfo(val id: String, val name: String)

    companion object {
        fun fromLock(lock: Lock, lockDescription: String?): LockInfo = LockInfo(
            id = lock.getID(),
            name = lock.getName().orEmpty(),
            houseInfo = HouseInfo(lock.getHouseID().orEmpty(), lock.getHouseName().orEmpty()),
            bridgeInfo = lock.getBridge()?.let { BridgeInfo.fromBridge(it) },
            lockDescription = lockDescription
        )
    }
}
