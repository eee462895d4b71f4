/*
 * Lists the four alarm device volume levels, each paired with the string resource that labels it.
 */
package com.brabefen.luna.alarms.model

import android.os.Parcelable
import androidx.annotation.StringRes
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class AlarmDeviceVolume(
    @StringRes val displayNameRes: Int,
) : Parcelable {
    HIGH(R.string.high_volume_text),
    MID(R.string.mid_volume_text),
    LOW(R.string.low_volume_text),
    OFF(R.string.off_volume_text),
}
