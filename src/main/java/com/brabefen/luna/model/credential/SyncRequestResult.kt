package com.brabefen.luna.model.credential

/**
 * The server's answer to a request to sync credentials to a lock: how many records it queued and
 * the channel the lock reports the outcome on.
 */
data class SyncRequestResult(
    val channelID: String?,
    val numRecords: Int?,
)
