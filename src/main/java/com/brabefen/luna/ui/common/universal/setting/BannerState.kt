package com.brabefen.luna.ui.common.universal.setting

/** Which banner the edit-device-name screen shows after a save: none, success or failure. */
enum class BannerState {
    NO_BANNER,
    BANNER_SUCCESS,
    BANNER_FAILURE
}
