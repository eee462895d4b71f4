package com.brabefen.luna.doorpositionsensors.utils

import com.brabefen.luna.constants.DeviceType
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.ui.common.DeviceItem
import com.raizlabs.android.dbflow.sql.language.SQLite

/** The lock families that open a door (the opener families), the devices a door position sensor is set up on. */
private val smartOpenerTypes = setOf(DeviceType.KALAHARI, DeviceType.SAHARA)

/**
 * The user's smart openers (stored locks of an opener family) that have no door position sensor
 * yet: the devices a new sensor can be set up on.
 */
fun getAvailableSmartOpeners(): List<DeviceItem> = SQLite.select()
    .from(LockData::class.java)
    .queryList()
    .map { Lock(it) }
    .filter { DeviceType.fromSerialNumber(it.serial) in smartOpenerTypes && it.doorPositionSensorID == null }
    .map { DeviceItem(it.id, it.name, it.houseName) }

@get:JvmName("availableSmartOpeners")
val availableSmartOpeners: List<DeviceItem>
    get() = getAvailableSmartOpeners()
