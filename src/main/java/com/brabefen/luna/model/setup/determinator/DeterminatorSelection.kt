package com.brabefen.luna.model.setup.determinator

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What a setup questionnaire determined: the lock's host hardware, or a setting of the device
 * (how a door position sensor is mounted).
 */
sealed class DeterminatorSelection : Parcelable {
    @Parcelize
    data class HostHardwareId(val hostHardwareId: String) : DeterminatorSelection()

    @Parcelize
    data class Setting(val value: ValueParameter) : DeterminatorSelection()
}
