package com.brabefen.luna.doorpositionsensors.repository

import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensor
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResponse
import com.brabefen.luna.model.intermediary.DoorPositionSensorData
import com.brabefen.luna.model.intermediary.DoorPositionSensorData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.utils.AuResult
import com.raizlabs.android.dbflow.sql.language.SQLite
import io.reactivex.Single
import javax.inject.Inject

/** Door position sensors: as the server has them, and as the last sync stored them. */
class DoorPositionSensorRepository @Inject constructor() {

    /** The sensor as the server has it now; a failed request is a Failure, not an error. */
    fun getDoorPositionSensorInfoAsync(doorPositionSensorID: String): Single<AuResult<DoorPositionSensorResponse>> =
        BrabeFenAPIClient.getDoorPositionSensorInfo(doorPositionSensorID)
            .map<AuResult<DoorPositionSensorResponse>> { AuResult.Success(it) }
            .onErrorReturn { AuResult.Failure(it) }

    /** The stored sensor with this serial number, or null when the user has none. */
    fun doorPositionSensorBySerialNumber(serialNumber: String): DoorPositionSensor? =
        SQLite.select().from(DoorPositionSensorData::class.java)
            .where(DoorPositionSensorData_Table.serialNumber.eq(serialNumber))
            .querySingle()
            ?.let { DoorPositionSensor.fromData(it) }
}
