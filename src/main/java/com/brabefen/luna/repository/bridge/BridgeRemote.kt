/*
 * Forwards each bridge request to the cloud API wrapper it is given and returns the wrapper's
 * AuResult unchanged. It holds no state of its own besides that wrapper and stores nothing on the
 * phone.
 */
package com.brabefen.luna.repository.bridge

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.wifi.setup.model.BridgeModel
import com.google.gson.JsonObject

/** The bridges as the cloud keeps them: the remote side of [BridgeRepository]. */
class BridgeRemote(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getBridgeFromAPI(bridgeID: String): AuResult<Bridge> = api.getBridgeInfo(bridgeID)

    /** The user's bridges by id. */
    suspend fun getBridgesFromAPI(): AuResult<Map<String, Bridge>> = api.getBridges()

    suspend fun isBridgeOnline(bridgeID: String): AuResult<Boolean> = api.isBridgeOnline(bridgeID)

    /**
     * The bridge is created from [mfgBridgeId], [lockId] and the bridge [model] together, and the
     * answer comes back as the wrapper's own CreateBridgeResponse type.
     */
    suspend fun createBridge(mfgBridgeId: String, lockId: String, model: BridgeModel): AuResult<BrabeFenAPIClientWrapper.CreateBridgeResponse> =
        api.createBridge(mfgBridgeId, lockId, model)

    suspend fun addLockToBridge(bridgeID: String, lockId: String): AuResult<JsonObject> = api.addLockToBridge(bridgeID, lockId)

    suspend fun deleteLockFromBridge(bridgeID: String, lockId: String): AuResult<JsonObject> = api.deleteLockFromBridge(bridgeID, lockId)

    suspend fun disconnectBridgeSuspend(bridgeID: String): AuResult<JsonObject> = api.disconnectBridge(bridgeID)
}
