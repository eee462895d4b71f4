/*
 * Callback that passes on the id of the bridge a user tapped.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.model

interface ChooseExistingBridgeListenerV2 {
    fun onItemClicked(bridgeId: String)
}
