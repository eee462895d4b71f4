package com.brabefen.luna.alarms.deviceSettings.schedules

import android.content.Context
import com.pelnetro.design.theme.Icons

/** A schedule as the schedule lists show it: its name, a one-line description and its icon. */
interface ScheduleUiData {
    val name: String
    val icon: Icons

    fun getDescription(context: Context): String
}
