/*
 * Turns an access request's creation time, expiry time and calculated status into display text
 * taken from string resources. Creation and expiry text both wrap the request's timestamp in a
 * RelativeDateTime and choose a branch by its relative date type or its relativity. Expiry text is
 * built by assembleExpiryString only for pending requests whose relativity is CURRENT or AFTER. A
 * missing creation time yields the unknown label, and a missing expiry time yields null, so
 * callers never get an exception for absent timestamps.
 */
package com.brabefen.luna.orchestra.util

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.orchestra.util.model.impl.CalculatedAccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.calculatedStatus
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import org.joda.time.Days
import org.joda.time.Hours
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AccessRequestUtil {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(Companion::class.java.simpleName)
        /**
         * Joda's standard conversions give 60 minutes per hour and 24 hours per day; these are the
         * thresholds for the expiry branches below.
         */
        private val hourInMinutes = Hours.ONE.toStandardMinutes().minutes
        private val dayInHours = Days.ONE.toStandardHours().hours

        /**
         * Assembles a string specifying the expiry time for the request
         * @param context the Context to use getting string resources
         * @param relativeDate the RelativeDateTime for the selected expiration date/time
         */
        @VisibleForTesting
        fun assembleExpiryString(context: Context, relativeDate: RelativeDateTime) : String {
            // The first matching branch wins: under 60 minutes shows minutes only, under 8 hours
            // shows hours and minutes, under 24 hours shows whole hours, and anything else shows
            // days.
            return if (relativeDate.relativeMinutes < hourInMinutes) {
                context.getString(R.string.aa_access_butler_ar_validence_minutes_only, relativeDate.relativeMinutes)
            } else if (relativeDate.relativeHours < 8) {
                // Hours and minutes are split from the minute total, not from relativeHours: 150
                // minutes gives 2 hours and 30 minutes, while 180 gives 3 and 0.
                val totalMinutes = relativeDate.relativeMinutes
                val hours = totalMinutes / 60
                val minutes = totalMinutes % 60

                // A zero remainder drops the minutes part, so 180 minutes reads as hours only
                // rather than "3 hours 0 minutes".
                if (minutes == 0) {
                    context.getString(R.string.aa_access_butler_ar_validence_hour_only, hours)
                } else {
                    context.getString(R.string.aa_access_butler_ar_validence_hour_plus_minutes, hours, minutes)
                }
            } else if (relativeDate.relativeHours < dayInHours) {
                // only hours, no "plus" day
                context.getString(R.string.aa_access_butler_ar_validence_hour_only, relativeDate.relativeHours)
            } else {
                // in some days
                context.getString(R.string.aa_access_butler_ar_validence_days_plus, relativeDate.relativeDays)
            }
        }

        /**
         * Describes when the request was created. Past dates show a short date, yesterday shows a
         * relative label, today or now shows a clock time, and any future type is flagged as
         * inconsistent.
         */
        @JvmStatic
        fun getAccessRequestCreationText(context: Context, accessRequest: AccessRequest) : CharSequence {
            val resources = context.getResources()

            val createdAt = accessRequest.createdAt
            // Without a creation time no relative type can be computed, so the error is logged and
            // the generic unknown label is returned instead.
            if (createdAt == null) {
                logger.error("'createdAt is null, cannot correctly assess the created time to give the user a reasonable description of the creation time")
                return resources.getString(R.string.aa_access_butler_generic_unknown_context_label)
            }

            val relativeDateType = RelativeDateTime(createdAt).relativeDateType

            return when (relativeDateType) {
                RelativeDateTime.RelativeDateType.PAST ->  {
                    // Short date in the default locale's format.
                    DateTimeUtil.getShortDate(createdAt)
                }
                RelativeDateTime.RelativeDateType.YESTERDAY ->  {
                    resources.getString(R.string.aa_access_butler_relative_time_yesterday)
                }
                RelativeDateTime.RelativeDateType.TODAY_FUTURE,
                RelativeDateTime.RelativeDateType.TOMORROW,
                RelativeDateTime.RelativeDateType.FUTURE -> {
                    // A creation time in the future should not occur, so all three future types
                    // return the inconsistent label instead of a time.
                    resources.getString(R.string.aa_access_butler_generic_inconsistent_context_label)
                }
                RelativeDateTime.RelativeDateType.TODAY_PAST,
                RelativeDateTime.RelativeDateType.NOW -> {
                    // Clock time in 24-hour or 12-hour form, following the device setting.
                    DateTimeUtil.getLocalShortTime(context, createdAt)
                }
                else ->  {
                    // Any relative type not listed above falls back to the unknown label.
                    relativeDateType.toString()
                    resources.getString(R.string.aa_access_butler_generic_unknown_context_label)
                }
            }
        }

        /**
         * Returns null when validUntil is absent, when the relativity is BEFORE, or when the
         * request is not pending; otherwise it returns the expiry string.
         */
        @JvmStatic
        fun getAccessRequestExpiryText(context: Context, accessRequest: AccessRequest) : CharSequence? {

            val validUntil = accessRequest.validUntil
                ?: return null

            // we have a valid until, use it

            val relativeDate = RelativeDateTime(validUntil)
            val rdLevel = relativeDate.relativity

            when(rdLevel) {
                RelativeDateTime.Relativity.CURRENT,
                RelativeDateTime.Relativity.AFTER -> {
                    // current (and after, once is this state) are lumped together.

                    when (accessRequest.calculatedStatus) {
                        // Only pending requests get an expiry text; every other status returns
                        // null even if validUntil is set.
                        CalculatedAccessRequestStatus.C_STATUS_PENDING ->
                            return assembleExpiryString(context, relativeDate)
                        else ->
                            return null
                    }
                }
                RelativeDateTime.Relativity.BEFORE -> {
                    // nothing further to do
                }
            }

            // Reached only for BEFORE, which needs no text.
            return null
        }

        /**
         * The when has no else, so it must cover every CalculatedAccessRequestStatus; adding a
         * status means adding a branch here, and C_STATUS_UNKNOWN reuses the generic unknown
         * label.
         */
        @JvmStatic
        fun getAccessRequestStatusText(context: Context, accessRequest: AccessRequest) : CharSequence {
            return when (accessRequest.calculatedStatus) {
                CalculatedAccessRequestStatus.C_STATUS_PENDING -> context.getString(R.string.aa_access_butler_ar_status_pending)
                CalculatedAccessRequestStatus.C_STATUS_GRANTED -> context.getString(R.string.aa_access_butler_ar_status_granted)
                CalculatedAccessRequestStatus.C_STATUS_DENIED -> context.getString(R.string.aa_access_butler_ar_status_denied)
                CalculatedAccessRequestStatus.C_STATUS_REVOKED -> context.getString(R.string.aa_access_butler_ar_status_revoked)
                CalculatedAccessRequestStatus.C_STATUS_COMPLETED -> context.getString(R.string.aa_access_butler_ar_status_completed)
                CalculatedAccessRequestStatus.C_STATUS_ACTIVE -> context.getString(R.string.aa_access_butler_ar_status_active)
                CalculatedAccessRequestStatus.C_STATUS_EXPIRED -> context.getString(R.string.aa_access_butler_ar_status_expired)
                CalculatedAccessRequestStatus.C_STATUS_ENDED -> context.getString(R.string.aa_access_butler_ar_status_ended)
                CalculatedAccessRequestStatus.C_STATUS_UNKNOWN -> context.getString(R.string.aa_access_butler_generic_unknown_context_label)
            }
        }
    }
}
