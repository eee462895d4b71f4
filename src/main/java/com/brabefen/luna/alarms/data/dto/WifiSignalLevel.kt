package com.brabefen.luna.alarms.data.dto

import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import com.pelnetro.design.theme.Icons

/**
 * The hub's Wi-Fi signal as the server reports it, "0" (none) to "3" (good), with the text and the
 * icon the network settings show for it; no icon when there is no signal.
 */
enum class WifiSignalLevel(@StringRes val stringResId: Int, val iconResId: Int?) {
    @SerializedName("3")
    GOOD(R.string.signal_level_good, Icons.WIFI_SIGNAL_3.resId),
    @SerializedName("2")
    FAIR(R.string.signal_level_possible_issues, Icons.WIFI_SIGNAL_2.resId),
    @SerializedName("1")
    POOR(R.string.signal_level_poor, Icons.WIFI_SIGNAL_1.resId),
    @SerializedName("0")
    UNAVAILABLE(R.string.signal_level_no_signal, null)
}
