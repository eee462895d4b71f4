/*
 * Input for one rule, with the same producer and consumer fields as DualLockRuleDetail but no rule
 * or group id.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

/**
 * Gson writes each property under a JSON key of the same name.
 */
data class RuleDetailSetInput(
    @SerializedName("producerId")
    val producerId: String,
    @SerializedName("consumerId")
    val consumerId: String,
    @SerializedName("producerEventType")
    val producerEventType: String,
    @SerializedName("consumerEventType")
    val consumerEventType: String,
    @SerializedName("producerType")
    val producerType: String,
    @SerializedName("consumerType")
    val consumerType: String
)
