/*
 * Packages a download request as a no-argument function that hands the view model, permission
 * state and flag to onDownloadRequested.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState

@OptIn(ExperimentalPermissionsApi::class)
private class DownloadVideoAction(
    private val viewModel: CameraVideoPlaybackViewModel,
    private val permissionState: PermissionState,
    private val flag: MutableState<Boolean>
) : () -> Unit {
    fun downloadVideo() {
        // The flag is passed as isDownloading, so onDownloadRequested receives the same
        // MutableState the caller holds.
        onDownloadRequested(
            viewModel = viewModel,
            permissionState = permissionState,
            isDownloading = flag
        )
    }

    override fun invoke() = downloadVideo()
}
