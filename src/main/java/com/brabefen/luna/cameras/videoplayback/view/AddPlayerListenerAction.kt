/*
 * When run is called, registers a new PlayerListener on the controller so player events reach the
 * playback view model.
 */
package com.brabefen.luna.cameras.videoplayback.view

import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.talrabex.videoplayer.LunaVideoController

private class AddPlayerListenerAction(
    private val controller: LunaVideoController,
    private val viewModel: CameraVideoPlaybackViewModel
) {
    fun run() {
        controller.addListener(PlayerListener(viewModel = viewModel))
    }
}
