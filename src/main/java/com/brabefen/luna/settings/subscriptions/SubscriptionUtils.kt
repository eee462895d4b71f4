package com.brabefen.luna.settings.subscriptions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SubscriptionUtils {
    /** The day of [timestamp] (epoch milliseconds) in this device's time zone, as yyyy-MM-dd. */
    fun convertTimestampToDateCompat(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
}
