package com.brabefen.luna.windowactuators.model.setup

enum class HubSetupStep {
    SETUP_SCAN,
    SETUP_REMOVE_BATTERY,
    SETUP_PRESS_HUB,
    SETUP_DEVICE_FOUND;

    /** Screen name this step is reported under in page-view analytics. */
    fun getAnalyticsScreenName(): String = "wa_hub_setup_" + name.lowercase()
}
