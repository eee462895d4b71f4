/*
 * Holds one alarm schedule and renders it as a localized summary line, choosing a daily or a
 * specific-days string resource, plus an icon taken from its arm action.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import android.content.Context
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.getIcon
import com.brabefen.luna.utils.LocaleUtils
import com.pelnetro.design.theme.Icons
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle

data class AlarmScheduleData(
    val alarmId: String,
    val id: String? = null,
    val action: ArmStateRequest = ArmStateRequest.DISARM,
    val areaIDs: Set<String> = emptySet(),
    val activationTime: LocalTime? = null,
    val activationDays: Set<DayOfWeek> = workingDays,
    override val name: String = ""
) : ScheduleUiData {

    override fun getDescription(context: Context): String {
        val daysCount = activationDays.count()
        // A single day is written in full, e.g. Monday; several use short names joined by "/",
        // e.g. Mon/Fri; an empty set also gets SHORT style and an empty day list.
        val daysStyle = if (daysCount == 1) TextStyle.FULL else TextStyle.SHORT
        val days = activationDays.joinToString(separator = "/") { dayOfWeek ->
            formatDayName(daysStyle, dayOfWeek)
        }
        val time = activationTime?.format(timeFormatter).orEmpty()
        // A set cannot repeat days, so seven entries means every weekday and the day list is
        // dropped.
        return if (daysCount == DayOfWeek.values().count()) {
            context.getString(R.string.schedule_description_daily, time)
        } else {
            context.getString(R.string.schedule_description_specific_days, days, time)
        }
    }

    private fun formatDayName(style: TextStyle, dayOfWeek: DayOfWeek): CharSequence {
        return dayOfWeek.getDisplayName(style, LocaleUtils.currentLocale())
    }

    override val icon: Icons
        get() = action.getIcon()
}
