package com.brabefen.luna.orchestra.util.model.impl

/**
 * The status shown for an access request, worked out from its status and time window
 * (see calculatedStatus).
 */
enum class CalculatedAccessRequestStatus {
    C_STATUS_PENDING,
    C_STATUS_GRANTED,
    C_STATUS_ACTIVE,
    C_STATUS_DENIED,
    C_STATUS_REVOKED,
    C_STATUS_COMPLETED,
    C_STATUS_EXPIRED,
    C_STATUS_ENDED,
    C_STATUS_UNKNOWN
}
