package com.brabefen.luna.ui.setup.bridgeV2.model

/** Actions of the install instruction screen. */
enum class InstallInstructionAction {
    OPEN_LINK,
    NEXT_STEP
}
