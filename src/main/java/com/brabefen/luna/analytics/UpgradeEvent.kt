package com.brabefen.luna.analytics

/** What the user did with an app-upgrade prompt, as the upgrade metric names it. */
enum class UpgradeEvent(val value: String) {
    REQUIRED_UPDATE_POPUP("requiredUpdatePopup"),
    REQUIRED_CLICK_UPDATE("requiredClickUpdate"),
    REQUIRED_CLICK_EXIT_APP("requiredClickExitApp"),
    RECOMMENDED_UPDATE_POPUP("recommendedUpdatePopup"),
    RECOMMENDED_CLICK_UPDATE("recommendedClickUpdate"),
    RECOMMENDED_CLICK_IGNORE("recommendedClickIgnore"),
    RECOMMENDED_CLICK_LATER("recommendedClickLater")
}
