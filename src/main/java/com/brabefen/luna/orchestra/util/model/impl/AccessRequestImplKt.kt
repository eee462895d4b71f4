/*
 * UI helpers for access requests: formatting a date-time, deriving a display status, and choosing
 * status, expiry and description texts. calculatedStatus maps the request's StatusType onto
 * CalculatedAccessRequestStatus and, for granted requests only, compares the time window with the
 * current time. statusText and expiryDateTimeText hand the work to AccessRequestUtil, while
 * calculatedDescriptionText uses RelativeDateTime between the window's start and end to choose a
 * resource string. The JvmName keeps the Java-facing class name AccessRequestImplKt.
 */
@file:JvmName("AccessRequestImplKt")

package com.brabefen.luna.orchestra.util.model.impl

import android.content.Context

import com.brabefen.luna.orchestra.util.AccessRequestUtil
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.RelativeDateTime
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus.StatusType
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow

import java.text.DateFormat

import org.joda.time.DateTime

/**
 * Returns a human-readable string representation of a DateTime object for UI purposes
 *
 */
fun formatDateTime(dt: DateTime): String {
    // SHORT style in the default locale gives a compact time of day, which is appended after the
    // short date.
    val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    val dayTimeStr = timeFormat.format(dt.toDate())
    return "${DateTimeUtil.getShortDate(dt)}, $dayTimeStr"
}

//==========================================
// Access Request UI-Related Util Functions
//==========================================

/**
 * Computes the status of the access request from its status type; a granted request
 * counts as active from the start of its time window until its end, and as ended after it.
 *
 */
val AccessRequest.calculatedStatus: CalculatedAccessRequestStatus
    get() {
        // The when is used as a value, so it must cover every StatusType; adding a constant to the
        // enum breaks compilation until a branch is added here.
        return when (this.status.statusType) {
            StatusType.PENDING -> CalculatedAccessRequestStatus.C_STATUS_PENDING
            StatusType.GRANTED -> {
                val start = this.accessTimeWindow?.start
                val end = this.accessTimeWindow?.end
                if (start != null && end != null) {
                    // The current time is read once, so both offsets are measured against the same
                    // instant.
                    val now = DateTime.now()
                    val relStartDate = RelativeDateTime(start, now)
                    val relEndDate = RelativeDateTime(end, now)
                    // A zero start offset already counts as active, but a zero end offset does
                    // not, so that instant falls through to ENDED.
                    if (relStartDate.relativeMilliseconds <= 0 && relEndDate.relativeMilliseconds > 0) {
                        CalculatedAccessRequestStatus.C_STATUS_ACTIVE
                    } else if (relStartDate.relativeMilliseconds > 0) {
                        // Only a positive start offset yields GRANTED; a window that has already
                        // ended yields ENDED.
                        CalculatedAccessRequestStatus.C_STATUS_GRANTED
                    } else {
                        CalculatedAccessRequestStatus.C_STATUS_ENDED
                    }
                } else {
                    // A granted request missing either bound of its window is never checked
                    // against the clock and stays GRANTED.
                    CalculatedAccessRequestStatus.C_STATUS_GRANTED
                }
            }
            // The remaining types map one to one onto calculated statuses without looking at any
            // dates.
            StatusType.DENIED -> CalculatedAccessRequestStatus.C_STATUS_DENIED
            StatusType.REVOKED -> CalculatedAccessRequestStatus.C_STATUS_REVOKED
            StatusType.COMPLETED -> CalculatedAccessRequestStatus.C_STATUS_COMPLETED
            StatusType.EXPIRED -> CalculatedAccessRequestStatus.C_STATUS_EXPIRED
            StatusType.ENDED -> CalculatedAccessRequestStatus.C_STATUS_ENDED
            StatusType.UNKNOWN -> CalculatedAccessRequestStatus.C_STATUS_UNKNOWN
        }
    }

/**
 * Returns the status text of the access request.
 *
 */
fun AccessRequest.statusText(context: Context): CharSequence =
    AccessRequestUtil.getAccessRequestStatusText(context, this)

/**
 * May return null; the wording and any formatting come from AccessRequestUtil.
 */
fun AccessRequest.expiryDateTimeText(context: Context): CharSequence? =
    AccessRequestUtil.getAccessRequestExpiryText(context, this)

/**
 * Builds the description from the time window when both bounds are set, otherwise from the service
 * provider.
 */
fun AccessRequest.calculatedDescriptionText(context: Context): CharSequence {
    val res = context.resources
    val startDate = this.accessTimeWindow?.start
    val endDate = this.accessTimeWindow?.end
    return if (startDate != null && endDate != null) {
        // The start is measured against the end rather than against now, so the branch depends
        // only on the window's own span.
        val relDateTime = RelativeDateTime(startDate, endDate)
        when (relDateTime.relativeDateType) {
            // Start and end fall on different days, so the ranged string receives both short
            // dates.
            RelativeDateTime.RelativeDateType.YESTERDAY,
            RelativeDateTime.RelativeDateType.PAST,
            RelativeDateTime.RelativeDateType.TOMORROW,
            RelativeDateTime.RelativeDateType.FUTURE -> {
                res.getString(
                    org.brabefen.core.orchestra.R.string.recipient_access_request_description_time_ranged, DateTimeUtil.getShortDate(startDate), DateTimeUtil.getShortDate(endDate)
                )
            }
            // Start and end fall on the same day, so only the start date is shown.
            RelativeDateTime.RelativeDateType.TODAY_PAST,
            RelativeDateTime.RelativeDateType.TODAY_FUTURE,
            RelativeDateTime.RelativeDateType.NOW -> {
                res.getString(
                    org.brabefen.core.orchestra.R.string.recipient_access_request_description_time_date, DateTimeUtil.getShortDate (startDate)
                )
            }
        }
    } else {
        // Without a full window, the provider's description is used, and the default resource
        // string is used when the provider or its description is null.
        this.serviceProvider?.description ?: res.getString(org.brabefen.core.orchestra.R.string.recipient_access_request_description_default)
    }
}

/**
 * Null when the window has no start; otherwise formatted through formatDateTime.
 */
val TimeWindow.startTime: String?
    get() = start?.let {
        formatDateTime(it)
    }

/**
 * Null when the window has no end, mirroring startTime.
 */
val TimeWindow.endTime: String?
    get() = end?.let {
        formatDateTime(it)
    }
