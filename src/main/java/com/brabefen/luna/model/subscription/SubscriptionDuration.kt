/*
 * Serializable subscription periods, each with an integer code; UNKNOWN carries -1.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionDuration(val duration: Int) {
    MONTH(0),
    QUARTER(1),
    YEAR(2),
    UNKNOWN(-1)
}
