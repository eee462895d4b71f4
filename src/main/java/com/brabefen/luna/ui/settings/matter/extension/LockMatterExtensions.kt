package com.brabefen.luna.ui.settings.matter.extension

import com.brabefen.luna.model.Lock
import com.quabevan.model.data.capabilities.NetworkStack

/** Whether Matter is turned on for the lock, as its capabilities tell. */
fun Lock.isMatterCommissioned(): Boolean = capabilities?.matterInfo?.enabled == true

/** Whether the lock's Matter runs over Wi-Fi. */
val Lock.isMatterOverWiFi: Boolean
    get() = capabilities?.matterInfo?.networkStacks?.contains(NetworkStack.WIFI) == true
