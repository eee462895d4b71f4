package com.brabefen.luna.database.devices

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.brabefen.luna.model.Lock

/** A lock as last saved by LockRepository: what identifies it and where it is. */
@Entity(tableName = "locks")
data class LockEntity(
    @PrimaryKey
    val id: String,
    val name: String?,
    val serialNumber: String?,
    val houseId: String?,
) {
    @Ignore
    constructor(lock: Lock) : this(lock.getID(), lock.getName(), lock.getSerial(), lock.getHouseID())
}
