/*
 * Holds one camera schedule and turns it into the row text and icon used by the shared schedule
 * UI. getDescription formats the days in the current locale and the times with the imported
 * timeFormatter, then fills one of two string resources; icon depends only on type.
 */
package com.brabefen.luna.cameras.settings.schedules

import android.content.Context
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.schedules.ScheduleUiData
import com.brabefen.luna.alarms.deviceSettings.schedules.timeFormatter
import com.brabefen.luna.utils.LocaleUtils
import com.pelnetro.design.theme.Icons
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle

data class CameraScheduleData(
    val id: String? = null,
    val type: CameraScheduleType = CameraScheduleType.ENABLE_CAMERA,
    val cameraIds: Set<String> = emptySet(),
    val activationTime: LocalTime? = null,
    val deactivationTime: LocalTime? = null,
    val activationDays: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
    ),
    override val name: String = ""
) : ScheduleUiData {

    override fun getDescription(context: Context): String {
        // One day is written in full; several use short names, so MONDAY and FRIDAY join as
        // "Mon/Fri" in an English locale.
        val textStyle = if (activationDays.size == 1) TextStyle.FULL else TextStyle.SHORT
        val allDays = activationDays.joinToString("/") { it.formatDayName(textStyle) }
        // A missing time becomes an empty string rather than failing.
        val onTime = activationTime?.format(timeFormatter) ?: ""
        val offTime = deactivationTime?.format(timeFormatter) ?: ""

        // A set of DayOfWeek holds at most seven values, so size 7 means every day, and the day
        // list is left out.
        return if (activationDays.size == 7) {
            context.getString(R.string.camera_schedule_time_description, onTime, offTime)
        } else {
            context.getString(R.string.camera_schedule_full_description, allDays, onTime, offTime)
        }
    }

    override val icon: Icons
        get() = when (type) {
            CameraScheduleType.ENABLE_CAMERA -> Icons.STATE_EYE_SLASH
            CameraScheduleType.DISABLE_MOTION_ALERTS -> Icons.BELL_SLASH
        }

    private fun DayOfWeek.formatDayName(style: TextStyle): CharSequence =
        getDisplayName(style, LocaleUtils.currentLocale())
}
