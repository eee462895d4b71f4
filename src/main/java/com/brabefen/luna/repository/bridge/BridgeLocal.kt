package com.brabefen.luna.repository.bridge

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.intermediary.BridgeData
import com.raizlabs.android.dbflow.sql.language.Delete

/** The bridges as the local database keeps them: the stored side of [BridgeRepository]. */
class BridgeLocal {

    fun saveBridge(bridge: Bridge) {
        BridgeData(bridge).save()
    }

    /** Removes every stored bridge. */
    fun clear() {
        Delete.table(BridgeData::class.java)
    }
}
