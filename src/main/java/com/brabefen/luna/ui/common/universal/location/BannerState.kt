package com.brabefen.luna.ui.common.universal.location

/** Which banner the device-location screen shows after a save: none, success or failure. */
enum class BannerState {
    NO_BANNER,
    BANNER_SUCCESS,
    BANNER_FAILURE
}
