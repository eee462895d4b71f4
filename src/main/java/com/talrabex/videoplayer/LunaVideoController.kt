/*
 * Wraps a LunaVideoPlayerView and mirrors its playback state into Compose snapshot state, so
 * composables reading these fields recompose when the player changes. Position and duration come
 * from a main-thread coroutine that polls the view every 100 ms. Play state, end of playback and
 * volume arrive through a player listener, and debug text is copied from the helper's flow.
 * Commands such as play, seek and volume are forwarded straight to the view. The coroutine scope
 * made at construction lives until release(), which also releases the view and stops the debug
 * helper.
 */
package com.talrabex.videoplayer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * A wrapper for [LunaVideoPlayerView] that takes care of all player operations.
 *
 * @see [rememberVideoController]
 */
@Stable
class LunaVideoController internal constructor(
    context: Context,
    private val initialPosition: Long,
) {
    /**
     * Internal so the composable can attach this exact view to the layout; the controller owns it
     * and frees it in release().
     */
    internal val player = LunaVideoPlayerView(context)
    /**
     * Runs on the main dispatcher because its coroutines write Compose state and read from the
     * view; only release() cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val debugTextHelper = player.debugTextViewHelper

    private var pollJob: Job? = null

    /**
     * Written only by the polling loop, so it can trail the real position by up to about 100 ms.
     */
    var currentPositionMs by mutableStateOf(0L)
        private set

    var totalDurationMs by mutableStateOf(0L)
        private set

    var toggleVideoControlsVisibility by mutableStateOf(false)
        private set

    var isPlaying by mutableStateOf(false)
        private set

    /**
     * Seeded from the view at construction and afterwards written only by onVolumeChanged, so
     * setPlaybackVolume and toggleMute reach this field through the listener.
     */
    var volume by mutableStateOf(player.volume)
        private set

    var debugText by mutableStateOf("")
        private set

    var isPlaybackEnded by mutableStateOf(false)
        private set

    init {
        registerPlayerListeners()
        // Seek to the provided initial start position (for example one restored by the saver)
        if (initialPosition != 0L) {
            seekTo(initialPosition)
        }
        registerTapListener()
        collectDebugText()
    }

    fun addListener(listener: VideoPlayerListener) {
        player.apply { addPlayerListener(listener) }
    }

    private fun collectDebugText() {
        scope.launch {
            // collectLatest drops a pending update when newer text arrives, so only the latest
            // value reaches debugText.
            debugTextHelper.debugText.collectLatest { debugText = it }
        }
    }

    private fun setPollingEnabled(isPollingEnabled: Boolean) {
        if (isPollingEnabled) {
            pollJob = scope.launch {
                // Loops until the scope is cancelled; each pass reads duration, then position,
                // then waits 100 ms.
                while (true) {
                    totalDurationMs = player.duration()
                    currentPositionMs = player.getCurrentPosition()
                    delay(100)
                }
            }
        } else {
            pollJob?.cancelChildren(cause = CancellationException("Video playback has been stopped"))
        }
    }

    private fun registerPlayerListeners() {
        setPollingEnabled(isPollingEnabled = true)
        player.addPlayerListener(object : DefaultVideoPlayerListener() {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Starting to play again clears the ended flag, so play or restart after the end
                // resets it.
                if (isPlaying) isPlaybackEnded = false
                this@LunaVideoController.isPlaying = isPlaying
            }

            override fun onPlaybackEnded() {
                isPlaybackEnded = true
            }

            override fun onVolumeChanged(volume: Float) {
                this@LunaVideoController.volume = volume
            }
        })
    }

    fun dumpDebugText() {
        // Output from the started helper reaches debugText through the collector launched in
        // collectDebugText.
        debugTextHelper.start()
    }

    private fun registerTapListener() {
        player.registerSingleTapListener {
            toggleVideoControlsVisibility = !toggleVideoControlsVisibility
            scope.launch {
                if (toggleVideoControlsVisibility) {
                    delay(timeMillis = Long.MAX_VALUE)
                    toggleVideoControlsVisibility = false
                }
            }
        }
    }

    fun loadMedia(uri: Uri, headers: Map<String, String?> = emptyMap()){
        player.loadMedia(uri, headers)
    }

    fun pause() {
        player.pause()
    }

    fun play() {
        player.play()
    }

    fun release() {
        player.release()
        debugTextHelper.stop()
        // Cancelling the scope ends the polling loop and the debug collector; coroutines cannot be
        // launched on it afterwards.
        scope.cancel(message = "Releasing player resources")
    }

    fun restart() {
        player.restart()
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun setPlaybackVolume(volume: Float) {
        player.volume = volume
    }

    fun stop() {
        player.stop()
    }

    fun takeSnapshot(): Bitmap? = player.takeSnapshot()

    fun toggleMute() {
        // Unmuting restores full volume 1, not the earlier level; for example 0.4, then mute, then
        // toggle again gives 1.
        if (player.volume == 0f) {
            player.volume = 1f
        } else {
            player.mute()
        }
    }

    fun toggleVideoControlsVisibility(){
        player.toggleDefaultVideoControlsVisibility()
    }

    companion object {
        /**
         * Map keys the saver uses for position and volume.
         */
        const val PLAYER_POSITION = "position"
        const val PLAYER_VOLUME = "volume"
    }
}
