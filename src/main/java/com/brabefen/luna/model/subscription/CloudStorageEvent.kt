package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/**
 * One recorded event of the cloud video library: when it happened ([dateTime], epoch millis), its
 * kind ([icon], [title]), its clip ([uri], [thumbUrl]) and when the clip expires ([videoExpiredAt]).
 */
@Serializable
data class CloudStorageEvent(
    val dateTime: Long = 0,
    val icon: String? = null,
    val title: String = "",
    val thumbUrl: String? = null,
    val uri: String = "",
    val videoExpiredAt: Long = 0,
)
