package com.brabefen.luna.cameras.videoplayback

/** Where the loading of a recorded clip stands. */
sealed class CameraVideoEventDataState {
    object Loading : CameraVideoEventDataState()

    /** The clip is not uploaded yet. */
    object WaitingForUpload : CameraVideoEventDataState()

    /** The clip at [url], fetched with [contentToken]; [buffering] while the player waits for data. */
    data class VideoEventData(
        val url: String,
        val contentToken: String?,
        val buffering: Boolean = false,
    ) : CameraVideoEventDataState()

    data class Error(val cause: Throwable) : CameraVideoEventDataState()
}
