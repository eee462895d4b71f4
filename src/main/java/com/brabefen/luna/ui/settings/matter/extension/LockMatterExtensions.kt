package com.brabefen.luna.ui.settings.matter.extension

import com.brabefen.luna.model.Lock
import com.quabevan.model.data.capabilities.NetworkStack

/** Whether Matter is turned on for the lock, as its capabilities tell. */
fun Lock.isMatterCommissioned(): Boolean = capabilities?.matterInfo?.enabled == true

/** Whether the lock's Matter runs over Wi-Fi. */
val Lock.isMatterOverWiFi: Boolean
    get() = capabilities?.matterInfo?.networkStacks?.contains(NetworkStack.WIFI) == true

/** A manual pairing code as it is shown: its 11 digits in groups of 4, 3 and 4; any other code as it is. */
fun String.formatPairingCode(): String =
    if (length == 11 && all { it.isDigit() }) "${substring(0, 4)}-${substring(4, 7)}-${substring(7)}" else this
