/*
 * Wraps clip deletion as a no-argument function value: invoking the object calls deleteVideoClip
 * on the playback view model.
 */
package com.brabefen.luna.cameras.videoplayback.view

import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel

private class DeleteVideoClipAction(
    private val viewModel: CameraVideoPlaybackViewModel
) : () -> Unit {
    fun callDeleteVideoClip() {
        viewModel.deleteVideoClip()
    }

    override fun invoke() = callDeleteVideoClip()
}
