package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import javax.inject.Inject

/** The firmware update status of the devices of a window actuator system, from the server. */
class WindowActuatorOtaRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getWaOtaStatus(systemId: String): AuResult<OtaStatus> = api.getWaOtaStatus(systemId)

    /** Starts installing the pending updates; answers the status right after. */
    suspend fun startWaOta(systemId: String, forceUpdate: Boolean): AuResult<OtaStatus> = api.startWaOta(systemId, forceUpdate)
}
