/*
 * Provides a no-argument function that, when invoked, forwards the view model, permission state
 * and shared flag to onDownloadRequested to request a video download.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState

@OptIn(ExperimentalPermissionsApi::class)
private class DownloadVideoFallbackAction(
    private val viewModel: CameraVideoPlaybackViewModel,
    private val permissionState: PermissionState,
    private val flag: MutableState<Boolean>
) : () -> Unit {
    fun downloadVideo() {
        onDownloadRequested(
            viewModel = viewModel,
            permissionState = permissionState,
            isDownloading = flag
        )
    }

    /**
     * invoke delegates to downloadVideo, so the object can be passed wherever a () -> Unit
     * callback is expected.
     */
    override fun invoke() = downloadVideo()
}
