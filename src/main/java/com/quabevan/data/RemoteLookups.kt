package com.quabevan.data

import com.quabevan.model.House
import com.quabevan.model.Lock
import com.quabevan.model.asLock
import com.quabevan.network.AuResult
import com.google.gson.JsonObject

/** The lock with [id], built from the server's full record of it. */
internal suspend fun lockLookup(id: String, remote: Remote): AuResult<Lock> = when (val raw = remote.rawLock(id)) {
    is AuResult.Success -> AuResult.Success(raw.value.asLock())
    is AuResult.Failure -> raw
}

/** Sends [body] to the lock's record; answers the lock as the server now has it. */
internal suspend fun updateLockRequest(id: String, body: JsonObject, remote: Remote): AuResult<Lock> =
    when (val raw = remote.updateRawLock(id, body)) {
        is AuResult.Success -> AuResult.Success(raw.value.asLock())
        is AuResult.Failure -> raw
    }

/** For each listed lock: its full record goes into [collected]; a lock without an id or that fails to load is left out. */
internal fun collectLock(remote: Remote, collected: MutableList<Lock>): suspend (Lock) -> Unit = { lock ->
    val id = lock.id
    if (id != null) {
        val full = lockLookup(id, remote)
        if (full is AuResult.Success) synchronized(collected) { collected.add(full.value) }
    }
}

/** For each listed house: the house with its locks and users goes into [updated]; one that fails to load is left out. */
internal fun houseMapper(remote: Remote, updated: MutableList<House>): suspend (House) -> Unit = { house ->
    val id = house.id
    if (id != null) {
        val full = remote.house(id)
        if (full is AuResult.Success) synchronized(updated) { updated.add(full.value) }
    }
}
