/*
 * Builds the navigation action from the Wi-Fi options list to the existing-bridge list. The model
 * and lock id travel as that destination's arguments, in the Bundle layout that its fromBundle
 * reads.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brabefen.luna.R
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel

/** Where the Wi-Fi options list leads (nav_graph_wifi_options_version2). */
class ChooseWifiOptionFragmentV2Directions private constructor() {

    /**
     * A data class, so two directions with equal arguments compare equal.
     */
    private data class ActionChooseWifiSetupBridgeToChooseExistBridgeList(
        val chooseWifiOptionsModel: ChooseWifiOptionsModel?,
        val lockId: String?,
    ) : NavDirections {
        override val actionId: Int = R.id.action_chooseWifiSetupBridge_to_chooseExistBridgeList
        /**
         * Rebuilt on each read through the destination's own toBundle, so the keys always match
         * the ones the existing-bridge list reads.
         */
        override val arguments: Bundle
            get() = ChooseExitingBridgeListFragmentV2Args(chooseWifiOptionsModel, lockId).toBundle()
    }

    companion object {
        /**
         * The only way to get this action; the class itself can't be instantiated.
         */
        @JvmStatic
        fun actionChooseWifiSetupBridgeToChooseExistBridgeList(
            chooseWifiOptionsModel: ChooseWifiOptionsModel?,
            lockId: String?,
        ): NavDirections = ActionChooseWifiSetupBridgeToChooseExistBridgeList(chooseWifiOptionsModel, lockId)
    }
}
