package com.brabefen.luna.utils

import biweekly.util.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** The locale the app shows dates and names in, and when a time needs its zone shown. */
object LocaleUtils {

    /** The user's language as the app and the server know it. */
    data class AugLocale(val locale: Locale) {
        val language: String get() = locale.language
    }

    @JvmStatic
    fun currentLocale(): Locale = Locale.getDefault()

    /** The short name of [day] in the current locale, e.g. "Mon". */
    @JvmStatic
    fun getDayOfWeek(day: DayOfWeek): String =
        java.time.DayOfWeek.valueOf(day.name).getDisplayName(TextStyle.SHORT, currentLocale())

    /** A time in [zone] is shown with its zone when the zone is not the phone's own right now. */
    @JvmStatic
    fun shouldShowTimeZone(zone: DateTimeZone?): Boolean {
        if (zone == null) return false
        val now = System.currentTimeMillis()
        return zone.getOffset(now) != DateTimeZone.getDefault().getOffset(now)
    }

    @JvmStatic
    fun shouldShowTimeZone(dateTime: DateTime?): Boolean = shouldShowTimeZone(dateTime?.zone)
}
