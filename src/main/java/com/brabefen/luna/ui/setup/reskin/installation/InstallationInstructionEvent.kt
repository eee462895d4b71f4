package com.brabefen.luna.ui.setup.reskin.installation

import com.brabefen.luna.utils.InstallInstructionsType

/** What the reskinned installation guide's page hands on. */
sealed class InstallationInstructionEvent {

    /** Open the in-app installation instructions of [type] for the device. */
    data class ViewInstallationInstruction(
        val serialNumber: String?,
        val udId: String?,
        val hostHardwareId: String?,
        val showOptionalSecondaryButton: Boolean,
        val type: InstallInstructionsType,
    ) : InstallationInstructionEvent()

    /** Open the web page at [url]; [showOptionalSecondaryButton] as for the instructions. */
    data class ViewWebPage(val url: String, val showOptionalSecondaryButton: Boolean) : InstallationInstructionEvent()

    /** Go on to the setup's next step. */
    data object GoToNextStep : InstallationInstructionEvent()
}
