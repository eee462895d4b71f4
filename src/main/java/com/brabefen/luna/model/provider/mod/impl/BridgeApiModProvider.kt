/*
 * Sends bridge changes to the remote API as RxJava Singles. An empty bridge id fails the Single
 * before any request is made.
 */
package com.brabefen.luna.model.provider.mod.impl

import com.brabefen.luna.model.provider.mod.intf.BridgeModProvider
import com.brabefen.luna.network.http.BrabeFenAPIClient
import io.reactivex.Single

class BridgeApiModProvider : BridgeModProvider {
    override fun disconnectBridge(bridgeId: String): Single<Any> {
        return if (bridgeId.isEmpty()) Single.error { NullPointerException("Bridge id is empty") }
        else BrabeFenAPIClient.disconnectBridge(bridgeId)
    }

    override fun setOfflineNotificationsEnabled(
        bridgeId: String,
        enabled: Boolean
    ): Single<Boolean> {
        return if (bridgeId.isEmpty()) Single.error { NullPointerException("Bridge id is empty") }
        else BrabeFenAPIClient.setOfflineNotificationsForBridge(bridgeId, enabled)
            .flatMap { Single.just(enabled) }
    }
}
