package com.brabefen.luna.windowactuators.dashboard.viewmodel

/** Account setting that switches the dashboard's OTA update indicator on or off. */
enum class OtaUpdateIndicatorSetting(val value: String) {
    ON("on"),
    OFF("off")
}
