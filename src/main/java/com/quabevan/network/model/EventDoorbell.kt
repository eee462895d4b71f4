package com.quabevan.network.model

/**
 * Doorbell-specific data attached to an event.
 *
 * @property dvrID ID of the DVR that sent the video
 * @property videoUploadProgress Upload status of the video
 * @property videoAvailable Whether the video is available
 * @property contentToken Content token of the event's video
 */
data class EventDoorbell(
    val dvrID: String?,
    val videoUploadProgress: String?,
    val videoAvailable: Boolean?,
    val contentToken: String?
)
