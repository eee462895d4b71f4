/*
 * Holds a validity window with start and end times, which Gson sets from startValidity and
 * endValidity and TimeWindow exposes read-only. When parceling, both times go through the same ISO
 * date-time formatter, start first and end second. The parcel constructor must read them back in
 * that order.
 */
package com.brabefen.luna.orchestra.util.model.impl

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

@StabilityInferred(parameters = 0)
class TimeWindowImpl() : TimeWindow, Parcelable {
    constructor(parcel: Parcel) : this() {
        val formatter = createFormatter()
        // The read order matches writeToParcel, with start before end; reading them the other way
        // would swap the two values.
        mStart = parcel.readDateTime(formatter)
        mEnd = parcel.readDateTime(formatter)
    }


    /**
     * Each call builds the formatter used on both sides of the parcel, so the write format and the
     * read format stay identical.
     */
    fun createFormatter(): DateTimeFormatter {
        return ISODateTimeFormat.dateTime()
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val formatter = createFormatter()
        parcel.writeDateTime(mStart, formatter)
        parcel.writeDateTime(mEnd, formatter)
    }

    override fun describeContents(): Int {
        return 0
    }

    override val start: DateTime?
        get() = mStart

    override val end: DateTime?
        get() = mEnd

    @SerializedName("endValidity")
    var mEnd: DateTime? = null

    @SerializedName("startValidity")
    var mStart: DateTime? = null

    companion object CREATOR : Parcelable.Creator<TimeWindowImpl> {
        override fun createFromParcel(parcel: Parcel): TimeWindowImpl {
            return TimeWindowImpl(parcel)
        }

        override fun newArray(size: Int): Array<TimeWindowImpl?> {
            return arrayOfNulls(size)
        }
    }
}
