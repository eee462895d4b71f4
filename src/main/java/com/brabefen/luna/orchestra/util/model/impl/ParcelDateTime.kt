package com.brabefen.luna.orchestra.util.model.impl

import android.os.Parcel
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

/**
 * Writes a date-time as text in the formatter's format, or null.
 */
fun Parcel.writeDateTime(dateTime: DateTime?, formatter: DateTimeFormatter) {
    writeString(dateTime?.let { formatter.print(it) })
}

/**
 * Reads a date-time written by writeDateTime with the same formatter.
 */
fun Parcel.readDateTime(formatter: DateTimeFormatter): DateTime? =
    readString()?.let { formatter.withOffsetParsed().parseDateTime(it) }
