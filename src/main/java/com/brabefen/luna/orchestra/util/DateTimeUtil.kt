package com.brabefen.luna.orchestra.util

import android.content.Context
import android.text.format.DateFormat
import biweekly.util.DayOfWeek
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.LocaleUtils
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

object DateTimeUtil {

    /**
     * For 15:05 these print "3:05 PM" and "15:05". No zone is set, so each DateTime prints in its
     * own zone.
     */
    val TFORMAT_12HOUR= DateTimeFormat.forPattern("h:mm aa")
    val TFORMAT_24HOUR = DateTimeFormat.forPattern("HH:mm")

    /**
     * Contains all seven days, and set order does not matter to callers.
     */
    val allTheDaysOfTheWeekBiWeekly = setOf(DayOfWeek.SATURDAY,
        DayOfWeek.SUNDAY,
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY
        )

    /**
     * Compares two DateTimes and returns the later one. If source is not after target,
     * target is returned.
     *
     * @param source a {@link DateTime} object to compare with target.
     * @param target a {@link DateTime} object to compare with source.
     * @return a {@link DateTime} object matching the later of the two input parameters.
     */
    @JvmStatic
    fun getLaterDate(source: DateTime, target: DateTime) : DateTime {
        // When both times are equal, target is returned.
        return if (!source.isAfter(target)) {
            target
        } else {
            source
        }
    }

    /**
     * Gets the String representation of the local time in short time format. Uses a 24-hour
     * format if the device is set to 24-hour time, else a 12-hour format.
     *
     * @return a {@link String} object.
     */
    @JvmStatic
    fun getLocalShortTime(context: Context, dateTime: DateTime) : String {
        return if (DateFormat.is24HourFormat(context)) {
            TFORMAT_24HOUR.print(dateTime)
        } else {
            TFORMAT_12HOUR.print(dateTime)
        }
    }

    /**
     * Gets the date in the default locale's short date format.
     *
     * @return a {@link String} object.
     */
    @JvmStatic
    fun getShortDate(dateTime: DateTime) : String {
        // The default locale is read on every call, so a locale change takes effect without a
        // restart.
        return DateTimeFormat.shortDate().withLocale(Locale.getDefault()).print(dateTime)
    }

    /**
     * Gets the short time and, if showTZ is set, the time zone name.
     *
     * showTZ defaults to LocaleUtils.shouldShowTimeZone(resolvedTZ).
     *
     * @param dateTime a {@link DateTime} object.
     * @param resolvedTZ a {@link DateTimeZone} object. The resolvedTZ helps determine if it is "daylight time"
     *  or "standard time" for this time at the specified zone
     */
    @JvmStatic
    fun getShortTimeAutoAppendTimeZone(dateTime: DateTime, resolvedTZ: DateTimeZone, showTZ : Boolean = LocaleUtils.shouldShowTimeZone(resolvedTZ)) :
            Pair<String,String?>  {

        // Prints in resolvedTZ, not in the zone of dateTime.
        val shortTime = DateTimeFormat.shortTime()
            .withZone(resolvedTZ).withLocale(BrabeFenDateFormat.getLocale())
            .print(dateTime)

        // Unless passed in, showTZ is worked out from resolvedTZ on every call. The second value
        // is null when no zone name is wanted.
        return if(showTZ) {
                Pair(shortTime, BrabeFenDateFormat.getTimeZoneName(dateTime, resolvedTZ))
        }
        else {
            Pair(shortTime, null)
        }
    }

    fun getShortDateNoTimeZone(dateTime: DateTime, resolvedTZ: DateTimeZone) : String {
        return BrabeFenDateFormat().getShortDate(dateTime, resolvedTZ, false)
    }
}
