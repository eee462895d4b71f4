package com.brabefen.luna.model.schedule

import android.content.Context
import android.os.Parcelable
import androidx.annotation.DrawableRes
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTime
import org.joda.time.LocalTime

/**
 * A notification rule of a lock: the user is told when [event] happens (for [TYPE_USER], when
 * [userID], or anyone for [ANY_USER], operates the lock), at any time or, once days are set, only
 * inside the daily window from the start to the end time on those days. The server keeps it as
 * [ruleID]; times are epoch milliseconds.
 */
@Parcelize
class SmartAlert(
    var ruleID: String? = null,
    var deviceID: String? = null,
    var alertType: String = TYPE_USER,
    var userID: String? = null,
    var event: String? = null,
    private var startTime: Long = DateTime.now().withTimeAtStartOfDay().millis,
    private var endTime: Long = startTime,
    private val recurrenceDays: MutableSet<DayOfWeek> = mutableSetOf(),
) : Parcelable {

    fun getStartTime(): DateTime = DateTime(startTime)

    fun getEndTime(): DateTime = DateTime(endTime)

    /** Keeps the start's day. */
    fun setStartTime(time: LocalTime) {
        startTime = getStartTime().withTime(time).millis
    }

    /** Keeps the end's day. */
    fun setEndTime(time: LocalTime) {
        endTime = getEndTime().withTime(time).millis
    }

    fun setEndTime(time: DateTime) {
        endTime = time.millis
    }

    fun getRecurrenceDays(): Set<DayOfWeek> = recurrenceDays

    fun addRecurrenceDay(day: DayOfWeek) {
        recurrenceDays.add(day)
    }

    fun removeRecurrenceDay(day: DayOfWeek) {
        recurrenceDays.remove(day)
    }

    fun removeAllRecurrenceDay() {
        recurrenceDays.clear()
    }

    /** Whether the alert only fires inside its window on its days. */
    fun hasSchedule(): Boolean = recurrenceDays.isNotEmpty()

    /** Whether the window runs past midnight into the next day. */
    fun isScheduleOverlaps(): Boolean = hasSchedule() && getEndTime().toLocalDate().isAfter(getStartTime().toLocalDate())

    /**
     * Keeps the window within a day after a time was picked ([endTimeChanged]: the end rather than
     * the start): an end not after the start moves to the next day, an end more than a day after
     * the start comes back one.
     */
    fun handleTimeChanged(endTimeChanged: Boolean) {
        val start = getStartTime()
        var end = getEndTime()
        if (!end.isAfter(start)) {
            end = end.plusDays(1)
        } else if (end.minusDays(1).isAfter(start)) {
            end = end.minusDays(1)
        }
        endTime = end.millis
    }

    /** What the alert tells of, as its list row and chooser show it. */
    fun getAlertText(context: Context): String = when (alertType) {
        TYPE_USER -> if (userID == ANY_USER || userID == null) {
            context.getString(R.string.smart_alert_anyone_unlocks)
        } else {
            context.getString(R.string.smart_alert_user_unlocks, User.getFromDB(userID)?.fullName() ?: "")
        }
        else -> context.getString(eventText(event))
    }

    @DrawableRes
    fun getAlertDrawable(): Int = when (event) {
        EVENT_LOCKED -> R.drawable.ic_smartalert_locked
        EVENT_JAMMED -> R.drawable.ic_smartalert_jammed
        else -> R.drawable.ic_smartalert_any
    }

    companion object {
        const val TYPE_USER = "user"
        const val TYPE_EVENT = "event"
        const val ANY_USER = "anyuser"
        const val EVENT_LOCKED = "locked"
        const val EVENT_JAMMED = "jammed"

        /** The events a rule of [TYPE_EVENT] can name. */
        @JvmField
        val EVENTS = listOf(EVENT_LOCKED, EVENT_JAMMED)

        @JvmStatic
        fun eventText(event: String?): Int = when (event) {
            EVENT_JAMMED -> R.string.smart_alert_jammed
            else -> R.string.smart_alert_locked
        }
    }
}
