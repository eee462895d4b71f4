/*
 * Wraps the raw status string of an access request and resolves it lazily to a StatusType. The
 * companion keeps one shared instance per status type, plus one holding null, and exposes them
 * through the STATUS_* getters. A null string is logged as an error and maps to UNKNOWN, and so
 * does any string that matches no constant.
 */
package com.brabefen.luna.orchestra.util.model.impl

import android.os.Parcelable

import androidx.annotation.VisibleForTesting

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import org.slf4j.LoggerFactory

@Parcelize
data class AccessRequestStatus(
    val statusString: String?
) : Parcelable {
    /**
     * Resolved on first read only; it lies outside the constructor, so equality, hashing and
     * parcelling use statusString alone, and the type is resolved again after unparcelling.
     */
    val statusType: StatusType by lazy { getAccessRequestStatusType(statusString) }

    enum class StatusType(val status: String) {
        @SerializedName("pending")
        PENDING("pending"),

        @SerializedName("granted")
        GRANTED("granted"),

        @SerializedName("denied")
        DENIED("denied"),

        @SerializedName("revoked")
        REVOKED("revoked"),

        @SerializedName("completed")
        COMPLETED("completed"),

        @SerializedName("expired")
        EXPIRED("expired"),

        @SerializedName("ended")
        ENDED("ended"),

        @SerializedName("unknown")
        UNKNOWN("unknown")
    }

    companion object {

        /**
         * Each getter returns the same shared instance on every call.
         */
        val STATUS_PENDING
            get() = PENDING_STATUS

        val STATUS_GRANTED
            get() = GRANTED_STATUS

        val STATUS_DENIED
            get() = DENIED_STATUS

        val STATUS_REVOKED
            get() = REVOKED_STATUS

        val STATUS_COMPLETED
            get() = COMPLETED_STATUS

        val STATUS_EXPIRED
            get() = EXPIRED_STATUS

        val STATUS_ENDED
            get() = ENDED_STATUS

        val STATUS_UNKNOWN
            get() = UNKNOWN_STATUS

        val STATUS_NULL
            get() = NULL_STATUS

        /**
         * Its statusType resolves to UNKNOWN and logs an error on first access.
         */
        private val NULL_STATUS = AccessRequestStatus(null)

        private val PENDING_STATUS = AccessRequestStatus(StatusType.PENDING.status)

        private val GRANTED_STATUS = AccessRequestStatus(StatusType.GRANTED.status)

        private val DENIED_STATUS = AccessRequestStatus(StatusType.DENIED.status)

        private val REVOKED_STATUS = AccessRequestStatus(StatusType.REVOKED.status)

        private val COMPLETED_STATUS = AccessRequestStatus(StatusType.COMPLETED.status)

        private val EXPIRED_STATUS = AccessRequestStatus(StatusType.EXPIRED.status)

        private val ENDED_STATUS = AccessRequestStatus(StatusType.ENDED.status)

        private val UNKNOWN_STATUS = AccessRequestStatus(StatusType.UNKNOWN.status)

        /**
         * Named after the class's simple name rather than its fully qualified name.
         */
        private val LOGGER = LoggerFactory.getLogger(AccessRequestStatus::class.java.simpleName)

        /**
         * return an access request status type from the underlying string
         */
        @VisibleForTesting
        @JvmStatic
        fun getAccessRequestStatusType(
                statusStr: String?
        )
                : StatusType {
            // Null is the only input that is logged; unmatched strings return UNKNOWN silently.
            if (statusStr == null) {
                LOGGER.error("Status type string is null")
                return StatusType.UNKNOWN
            }

            // Matching is exact and case-sensitive, so "Granted" or " granted" becomes UNKNOWN;
            // "unknown" reaches UNKNOWN through the else branch.
            return when (statusStr) {
                StatusType.PENDING.status -> StatusType.PENDING
                StatusType.GRANTED.status -> StatusType.GRANTED
                StatusType.DENIED.status -> StatusType.DENIED
                StatusType.REVOKED.status -> StatusType.REVOKED
                StatusType.COMPLETED.status -> StatusType.COMPLETED
                StatusType.EXPIRED.status -> StatusType.EXPIRED
                StatusType.ENDED.status -> StatusType.ENDED
                else -> StatusType.UNKNOWN
            }
        }
    }

}
