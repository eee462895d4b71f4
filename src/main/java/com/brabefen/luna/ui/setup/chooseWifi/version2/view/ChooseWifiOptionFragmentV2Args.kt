/*
 * Carries the Wi-Fi options list's navigation arguments through a Bundle under fixed keys. It uses
 * the same two keys as the existing-bridge list's arguments, and the Builder lets Java code build
 * an instance step by step.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel

/** Arguments of the Wi-Fi options list (nav_graph_wifi_options_version2: chooseWifiSetupBridge). */
data class ChooseWifiOptionFragmentV2Args(
    val chooseWifiOptionsModel: ChooseWifiOptionsModel?,
    val lockId: String?,
) : NavArgs {

    /**
     * Writes under the same keys that fromBundle reads, so a round trip returns equal values,
     * nulls included.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("chooseWifiOptionsModel", chooseWifiOptionsModel)
        putString("lockId", lockId)
    }

    /**
     * Holds both values until build and passes them through unchanged.
     */
    class Builder(private val chooseWifiOptionsModel: ChooseWifiOptionsModel?, private val lockId: String?) {
        fun build() = ChooseWifiOptionFragmentV2Args(chooseWifiOptionsModel, lockId)
    }

    companion object {
        /**
         * Static for Java callers; the deprecated untyped getParcelable is the reason for the
         * suppression.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = ChooseWifiOptionFragmentV2Args(
            bundle.getParcelable("chooseWifiOptionsModel"),
            bundle.getString("lockId"),
        )
    }
}
