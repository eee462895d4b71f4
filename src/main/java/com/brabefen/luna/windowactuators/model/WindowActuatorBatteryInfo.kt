package com.brabefen.luna.windowactuators.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WindowActuatorBatteryInfo(
    @SerializedName("state") val state: String? = null
) : Parcelable {
    companion object {
        /** Maps the server's battery state string to its enum; unknown or missing values give null. */
        fun getBatteryState(state: String?): WindowActuatorBatteryState? =
            WindowActuatorBatteryState.entries.firstOrNull { it.value.equals(state, ignoreCase = true) }
    }
}
