/*
 * Wraps resetting the camera snapshot state as a no-argument function: invoking the object calls
 * resetCameraSnapshotState on the view model.
 */
package com.brabefen.luna.cameras.videoplayback.view

import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel

private class ResetSnapshotStateAction(
    private val viewModel: CameraVideoPlaybackViewModel
) : () -> Unit {
    fun callResetCameraSnapshotState() {
        viewModel.resetCameraSnapshotState()
    }

    override fun invoke() = callResetCameraSnapshotState()
}
