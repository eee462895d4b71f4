package com.brabefen.luna.ui.setup.bridgeV2.reskinned

/** Steps of the bridge setup flow. */
enum class SetupBridgeSteps {
    INTRO,
    INSTALLATION_INSTRUCTION,
    BEGIN_SETUP,
    SCANNING_WIFI
}
