package com.brabefen.luna.alarms.armDisarm

import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.pelnetro.design.theme.Icons

/**
 * A device in a triggered area that shows why the alarm went off. An empty areaId means the
 * device belongs to no area.
 */
data class TriggeredAlarmDevice(
    val deviceId: String,
    val areaId: String,
    val deviceType: AAEDeviceType,
    val name: String,
    val location: String,
    val reason: Reason,
    val icon: Icons
) {
    enum class Reason(@StringRes val stringResourceId: Int) {
        ALARM(R.string.alarm_triggered),
        FIRE(R.string.label_fire_alarm_message),
        PANIC(R.string.label_panic_alarm_message),
        TAMPER(R.string.tamper_is_open_error_message);

        companion object {
            /** The same reason mapping as the dashboard's; null or unknown gives ALARM. */
            fun of(reason: String?): Reason = when (reason) {
                "FIRE" -> FIRE
                "REMOTE", "PANIC", "SILENT_PANIC" -> PANIC
                else -> ALARM
            }
        }
    }
}
