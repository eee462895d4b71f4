/*
 * Wraps a required list of Subscriptions, which Gson maps from the JSON key "subscriptions" and
 * which is also marked for kotlinx.serialization.
 */
package com.brabefen.luna.model.subscription

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class SubscriptionStatus(
    @SerializedName("subscriptions")
    val subscriptions: List<Subscriptions>,
)
