/*
 * Carries the existing-bridge list's navigation arguments in and out of a Bundle under fixed keys.
 * toBundle writes the two values, and fromBundle reads the same keys back.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel

/** Arguments of the existing-bridge list (nav_graph_wifi_options_version2: chooseExistBridgeList). */
data class ChooseExitingBridgeListFragmentV2Args(
    val chooseWifiOptionsModel: ChooseWifiOptionsModel?,
    val lockId: String?,
) : NavArgs {

    /**
     * The keys here must match those in fromBundle; a null model or lockId is stored as null.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("chooseWifiOptionsModel", chooseWifiOptionsModel)
        putString("lockId", lockId)
    }

    companion object {
        /**
         * The annotation lets Java callers write
         * ChooseExitingBridgeListFragmentV2Args.fromBundle(bundle); a key absent from the bundle
         * comes back as null.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = ChooseExitingBridgeListFragmentV2Args(
            bundle.getParcelable("chooseWifiOptionsModel"),
            bundle.getString("lockId"),
        )
    }
}
