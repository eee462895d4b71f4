package com.brabefen.luna.ui.settings.matter.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.settings.matter.model.MatterCommissioningInfoResponse
import com.brabefen.luna.ui.settings.matter.model.MatterFabricInfo
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/** A lock's Matter data in the cloud, by the lock's serial number. */
class MatterRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getMatterCommissioningInfo(serialNumber: String): AuResult<MatterCommissioningInfoResponse> =
        api.getMatterCommissioningInfo(serialNumber)

    /** The fabrics (Matter networks) the lock has joined. */
    suspend fun getMatterInfo(serialNumber: String): AuResult<List<MatterFabricInfo>> = api.getMatterFabrics(serialNumber)
}
