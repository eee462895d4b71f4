/*
 * Carries one dual-lock rule mapped by Gson, linking a producer's id, type and event type to a
 * consumer's within a group.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

/**
 * Only ruleId is declared nullable; every other property is a non-null String.
 */
data class DualLockRuleDetail(
    @SerializedName("ruleId")
    val ruleId: String?,
    @SerializedName("groupId")
    val groupId: String,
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
