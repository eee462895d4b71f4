package com.brabefen.luna.ui.setup.bridgeV2.view

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType

/** Arguments of a step of the bridge setup: which bridge is set up, and for which lock. */
data class BridgeSetupInstallInstructionFragmentArgs(
    val bridgeSetupType: BridgeSetupType,
) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("bridgeSetupType", bridgeSetupType)
    }

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupInstallInstructionFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = BridgeSetupInstallInstructionFragmentArgs(
            requireNotNull(bundle.getParcelable<BridgeSetupType>("bridgeSetupType")) { "bridgeSetupType is missing" },
        )
    }
}
