package com.brabefen.luna.cameras.dashboard

import android.content.Context
import android.text.format.DateUtils
import java.time.ZonedDateTime

/**
 * "5 minutes ago", "Yesterday"...: when a camera's snapshot was taken, seen from now; older than a
 * week, the date itself in the user's format.
 */
fun relativeTimeFormatter(date: ZonedDateTime, context: Context): String {
    val millis = date.toInstant().toEpochMilli()
    return DateUtils.getRelativeDateTimeString(
        context, millis, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0
    ).toString()
}
