/*
 * Provides the Compose entry points for the player. rememberVideoController builds a controller
 * that survives recreation by saving its position and volume, and LunaVideoPlayer embeds that
 * controller's view with AndroidView. The same view instance is reused, so attachPlayerView
 * detaches it from any old parent before returning it. It then applies the controls setting and
 * registers a lifecycle observer.
 */
package com.talrabex.videoplayer

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner

/**
 * @param videoControlsEnabled enables the default player controls.
 */
@Composable
fun LunaVideoPlayer(
    modifier: Modifier = Modifier,
    videoController: LunaVideoController,
    videoControlsEnabled: Boolean = false,
) {
    val lifeCycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so it runs once per entry into composition; a later change to
    // videoControlsEnabled is not applied here.
    LaunchedEffect(Unit) {
        videoController.player.enableVideoControls(enabled = videoControlsEnabled)
    }
    AndroidView(factory = { ctx ->
        attachPlayerView(videoController, videoControlsEnabled, lifeCycleOwner, ctx)
    }, modifier = modifier)
}

/**
 * Returns the controller's existing view instead of building one, so playback state carries over
 * when the factory runs again.
 */
private fun attachPlayerView(
    controller: LunaVideoController,
    videoControlsEnabled: Boolean,
    owner: LifecycleOwner,
    context: Context
): LunaVideoPlayerView = controller.player.also { playerView ->
    /*
    The player view may still be attached to a previous parent,
    so it is detached from it before being handed to the new one.
    */
    if (playerView.parent != null) {
        val parentView = playerView.parent as ViewGroup
        parentView.removeView(playerView)
    }
    playerView.enableVideoControls(enabled = videoControlsEnabled)
    playerView.addLifeCycleObserver(owner)
}

/**
 * Values are stored as strings and parsed back. Restore builds a new controller whose init seeks
 * to the saved position; for example "15300" and "0.5" give a seek to 15300 ms at volume 0.5.
 */
private fun videoControllerSaver(context: Context): Saver<LunaVideoController, *> = mapSaver(
    save = { controller ->
        mapOf(
            LunaVideoController.PLAYER_POSITION to controller.currentPositionMs.toString(),
            LunaVideoController.PLAYER_VOLUME to controller.player.volume.toString()
        )
    },
    restore = { savedData ->
        val position = savedData[LunaVideoController.PLAYER_POSITION].toString().toLong()
        val volume = savedData[LunaVideoController.PLAYER_VOLUME].toString().toFloat()
        LunaVideoController(context, position).apply { this.player.volume = volume }
    }
)

/**
 * Creates and remembers an instance of [LunaVideoController]. Saves and restores the
 * playback position and volume.
 */
@Composable
fun rememberVideoController(): LunaVideoController {
    val context = LocalContext.current
    return rememberSaveable(saver = videoControllerSaver(context)) {
        // Position 0 means the new controller starts without seeking.
        LunaVideoController(context, initialPosition = 0)
    }
}
