package com.brabefen.luna.ui.setup.chooseWifi.model

import com.brabefen.luna.model.Bridge

/** Hears which of the user's existing bridges was tapped in the bridge list. */
interface ChooseExistBridgeListener {
    fun onItemClicked(bridge: Bridge)
}
