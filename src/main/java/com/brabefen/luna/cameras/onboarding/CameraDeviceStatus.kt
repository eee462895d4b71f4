/*
 * Maps the status string from a camera lookup onto one of three ownership states, so callers
 * handle an enum instead of raw text.
 */
package com.brabefen.luna.cameras.onboarding

enum class CameraDeviceStatus {
    Available,

    OwnedBySelf,
    OwnedBySomeone;

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other spelling of these keys lands in the
         * else branch.
         */
        fun from(item: String?): CameraDeviceStatus = when (item) {
            "availableToProvision" -> Available
            "deviceOwnedByCurrentUser" -> OwnedBySelf
            "deviceOwnedBySomeoneElse" -> OwnedBySomeone
            // Unrecognised or missing values default to Available
            else -> Available
        }
    }
}
