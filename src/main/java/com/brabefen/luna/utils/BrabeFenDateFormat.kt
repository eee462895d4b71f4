package com.brabefen.luna.utils

import java.util.Locale
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Formats times and dates in the app's locale, in the zone of the device they belong to. */
class BrabeFenDateFormat @Inject constructor() {

    fun getShortTime(dateTime: DateTime, zone: DateTimeZone?, showTimeZone: Boolean): String =
        format(DateTimeFormat.shortTime(), dateTime, zone, showTimeZone)

    fun getShortDate(dateTime: DateTime, zone: DateTimeZone?, showTimeZone: Boolean): String =
        format(DateTimeFormat.shortDate(), dateTime, zone, showTimeZone)

    fun getShortDateShortTime(dateTime: DateTime, zone: DateTimeZone?, showTimeZone: Boolean): String =
        format(DateTimeFormat.shortDateTime(), dateTime, zone, showTimeZone)

    private fun format(formatter: DateTimeFormatter, dateTime: DateTime, zone: DateTimeZone?, showTimeZone: Boolean): String {
        val resolved = zone ?: DateTimeZone.getDefault()
        val text = formatter.withZone(resolved).withLocale(getLocale()).print(dateTime)
        return if (showTimeZone) "$text ${getTimeZoneName(dateTime, resolved)}" else text
    }

    companion object {
        @JvmStatic
        fun getLocale(): Locale = LocaleUtils.currentLocale()

        /** The short name of [zone] at [dateTime], e.g. "PST" or "GMT+08:00". */
        @JvmStatic
        fun getTimeZoneName(dateTime: DateTime, zone: DateTimeZone): String =
            zone.getShortName(dateTime.millis, getLocale())

        /** A timestamp safe in file names. */
        @JvmStatic
        fun getFileFormat(dateTime: DateTime): String =
            DateTimeFormat.forPattern("yyyyMMdd_HHmmss").withLocale(Locale.US).print(dateTime)
    }
}
