/*
 * Enum mapping a cell signal level from 0 to 5 to a label string and a bar icon; Gson picks the
 * entry by its serialized name.
 */
package com.brabefen.luna.alarms.data.dto

import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import com.pelnetro.design.theme.Icons

enum class CellSignalLevel(val value: Int, @StringRes val stringResId: Int, val iconResId: Int?) {
    /**
     * Icons sit one bar below the level, so level 5 shows four bars; levels 5 and 4 share a label,
     * as do 2 and 1.
     */
    @SerializedName("5")
    FIVE(5, R.string.signal_level_good, Icons.SIGNAL_BARS_4.resId),
    @SerializedName("4")
    FOUR(4,R.string.signal_level_good, Icons.SIGNAL_BARS_3.resId),
    @SerializedName("3")
    THREE(3,R.string.signal_level_possible_issues, Icons.SIGNAL_BARS_2.resId),
    @SerializedName("2")
    TWO(2,R.string.signal_level_poor, Icons.SIGNAL_BARS_1.resId),
    @SerializedName("1")
    ONE(1,R.string.signal_level_poor, Icons.SIGNAL_BARS_0.resId),
    @SerializedName("0")
    NO_SIGNAL(0, R.string.signal_level_no_signal, Icons.SIGNAL_BARS_DISABLED.resId)
}
