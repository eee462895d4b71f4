/*
 * Holds a house record with locks, users and image info as raw Gson JSON; getLockArray builds Lock
 * objects from locks.
 */
package com.quabevan.model.data

import com.quabevan.model.Lock
import com.google.gson.JsonObject

internal data class HouseData(
    val HouseID: String?,
    val HouseName: String?,
    val imageInfo: JsonObject?,
    val locks: JsonObject?,
    val users: JsonObject?
) {
    fun getLockArray(): List<Lock> {
        val arrayList = mutableListOf<Lock>()
        // Null locks gives an empty list, and each entry must be an object with LockID and
        // LockName strings.
        locks?.let { lockJsons ->
            for (key in lockJsons.keySet()) {
                val lockJson = lockJsons[key].asJsonObject
                val lock = Lock()
                lock.id = lockJson["LockID"].asString
                lock.name = lockJson["LockName"].asString
                arrayList.add(lock)
            }
        }
        return arrayList
    }
}
