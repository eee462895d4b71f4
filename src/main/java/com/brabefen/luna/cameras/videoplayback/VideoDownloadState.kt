package com.brabefen.luna.cameras.videoplayback

import android.net.Uri

/** Where the download of a recorded clip stands. */
sealed class VideoDownloadState {
    /** The clip's address is being asked for. */
    object Preparing : VideoDownloadState()

    /** The clip at [url] can be downloaded. */
    data class Ready(val url: String) : VideoDownloadState()

    /** The clip was handed to the system's download service, which saves it (at [fileUri] when known). */
    data class Completed(val fileUri: Uri?) : VideoDownloadState()

    data class Failure(val cause: Throwable) : VideoDownloadState()
}
