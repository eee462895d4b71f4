/*
 * Gson-mapped list of banner messages, each one a DynamicMessageBody.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName
import kotlin.collections.emptyList

data class DynamicBannerMessages(
    @SerializedName("messages") val messages: List<DynamicMessageBody>
) {
    /**
     * Builds an instance holding no messages.
     */
    constructor() : this(emptyList())
}
