package com.brabefen.luna.model.provider.mod.intf

import io.reactivex.Single

/** Where changes to a bridge are sent. */
interface BridgeModProvider {
    fun disconnectBridge(bridgeId: String): Single<Any>

    fun setOfflineNotificationsEnabled(bridgeId: String, enabled: Boolean): Single<Boolean>
}
