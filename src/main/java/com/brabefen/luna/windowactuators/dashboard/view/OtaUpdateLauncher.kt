package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity

/**
 * Banner call-to-action that opens the OTA update screen for the fragment's system.
 */
class OtaUpdateLauncher(val fragment: WindowActuatorFragment) : () -> Unit {

    override fun invoke() {
        openOtaUpdate()
    }

    /**
     * Opens the OTA update screen
     */
    private fun openOtaUpdate() {
        // forceUpdate is always false here. requireContext throws if the fragment is not
        // attached.
        fragment.startActivity(
            WaOtaUpdateActivity.createIntent(
                context = fragment.requireContext(),
                systemId = fragment.systemId,
                forceUpdate = false
            )
        )
    }
}
