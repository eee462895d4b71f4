package com.brabefen.luna.cameras.videoplayback.view

import android.os.Build
import androidx.compose.runtime.MutableState
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

/**
 * Downloads the clip: from Android 10 on no storage grant is needed; before that, without the
 * grant, [isDownloading] is raised so the screen asks for it instead.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal fun onDownloadRequested(
    viewModel: CameraVideoPlaybackViewModel,
    permissionState: PermissionState,
    isDownloading: MutableState<Boolean>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || permissionState.status.isGranted) {
        viewModel.requestVideoDownloadUrl()
    } else {
        isDownloading.value = true
    }
}

internal fun setFlagValue(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}
