/*
 * Turns an event timestamp into a date heading. The result is the today or yesterday string when
 * the event falls on that day, and a weekday plus date otherwise. Days are compared as "MMM dd,
 * yyyy" strings in the default time zone.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.content.Context
import com.brabefen.luna.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
/**
 * Puts the full weekday name in front of the locale's short date pattern.
 */
val fullDateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("EEEE, " + (dateFormat as SimpleDateFormat).toPattern())
val shortDateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("EEEE, MM/dd/yy")
fun formatStoryDate(timeStep: Long, context: Context): String {
    val today = getStoryDate(System.currentTimeMillis())
    // 24 * 3600 * 1000 is 86,400,000 ms, exactly one day earlier.
    val yesterday = getStoryDate(System.currentTimeMillis() - 24 * 3600 * 1000)
    val eventDay = getStoryDate(timeStep)
    return if (eventDay == today) {
        context.getString((R.string.date_today))
    } else if (eventDay == yesterday) {
        context.getString((R.string.date_yesterday))
    } else try {
        fullDateFormatter.print(timeStep)
    } catch (e: Exception) {
        shortDateFormatter.print(timeStep)
    }
}

/**
 * Returns an empty string for null.
 */
fun getStoryDate(timeStep: Long?): String {
    val formatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)
    return timeStep?.let { Date(it) }?.let { formatter.format(it) } ?: ""
}
