package com.brabefen.luna.cameras.videoplayback.view

import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.talrabex.videoplayer.LunaVideoController

/** Hands the player's buffering, error and first-frame events to the clip's view model. */
internal fun PlaybackEffect(controller: LunaVideoController, viewModel: CameraVideoPlaybackViewModel) {
    controller.addListener(PlayerListener(viewModel = viewModel))
}
