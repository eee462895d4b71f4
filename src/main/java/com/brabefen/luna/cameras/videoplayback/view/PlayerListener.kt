/*
 * Forwards video player callbacks for buffering, errors and the first rendered frame to the
 * playback view model.
 */
package com.brabefen.luna.cameras.videoplayback.view

import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.talrabex.videoplayer.DefaultVideoPlayerListener

internal class PlayerListener(
    private val viewModel: CameraVideoPlaybackViewModel
) : DefaultVideoPlayerListener() {
    override fun onPlaybackBuffering(isBuffering: Boolean) {
        viewModel.onPlayerBuffering(isBuffering)
    }

    override fun onPlayerError(error: Exception) {
        // Clears buffering before reporting the error, so the view model is not left marked as
        // buffering once the player fails.
        viewModel.onPlayerBuffering(false)
        viewModel.onVideoPlayerError(error)
    }

    override fun onRenderedFirstFrame() {
        viewModel.onPlayerFirstFrame()
    }
}
