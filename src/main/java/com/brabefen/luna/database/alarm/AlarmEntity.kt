package com.brabefen.luna.database.alarm

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.mapper.toAlarmHubDto
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.constants.GsonSingleton

/**
 * A stored alarm hub: its id and house, and the hub itself as the server's JSON form.
 */
@Entity(tableName = "alarm")
data class AlarmEntity(
    @PrimaryKey
    val alarmId: String,
    val houseId: String,
    val hubJson: String,
) {
    constructor(alarmHub: AlarmHub) : this(
        alarmId = alarmHub.alarmId,
        houseId = alarmHub.houseId,
        hubJson = GsonSingleton.get().toJson(alarmHub.toAlarmHubDto()),
    )

    fun hubDto(): AlarmHubDto = GsonSingleton.get().fromJson(hubJson, AlarmHubDto::class.java)
}
