/*
 * Lists the Wi-Fi setup paths a lock offers, each paired with the string resource shown as its
 * label.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.annotation.StringRes
import com.brabefen.luna.R

enum class SetupWifiOption(@StringRes val value: Int) {
    USE_BUILT_IN_WIFI(R.string.lock_setup_choose_wifi_option_wifi_built_in),
    CONNECT_EXISTING_REMOTE_DEVICE(R.string.lock_setup_remote_device_option),
    SETUP_NEW_BRIDGE(R.string.prewifi_setup_intro_title)
}
