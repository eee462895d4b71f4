/*
 * Wraps one ExoPlayer in a view. The player draws into a full-size TextureView, and its events
 * pass through a single Player.Listener that forwards each one to every registered
 * VideoPlayerListener. Touches go through a GestureDetector to one tap callback. Callers add
 * listeners, call loadMedia and then play, and the transport methods pass straight through to the
 * player.
 */
package com.talrabex.videoplayer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * The view that plays a clip: an [ExoPlayer] drawing on a texture (so a frame can be taken as a
 * picture), with the player's events handed to the [VideoPlayerListener]s and a single tap to the
 * tap listener. It pauses with its screen and is released by [release].
 */
@OptIn(UnstableApi::class)
class LunaVideoPlayerView(context: Context) : FrameLayout(context) {

    private val textureView = TextureView(context)
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * Listeners are notified in the order they were added.
     */
    private val listeners = mutableListOf<VideoPlayerListener>()
    private var singleTapListener: (() -> Unit)? = null
    private var videoControlsEnabled = false
    private var videoControlsVisible = false

    val debugTextViewHelper = DebugTextViewHelper(exoPlayer)

    /**
     * ExoPlayer volume runs from 0 to 1; mute sets it to 0, and each change reaches listeners
     * through onVolumeChanged.
     */
    var volume: Float
        get() = exoPlayer.volume
        set(value) {
            exoPlayer.volume = value
        }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the gesture from ACTION_DOWN; with false, onTouchEvent would
        // return false and the view would get no further events, so no tap could be confirmed.
        override fun onDown(e: MotionEvent): Boolean = true

        // This fires only after the double-tap timeout passes with no second tap, so a double tap
        // does not call the tap listener.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            singleTapListener?.invoke()
            return true
        }
    })

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        exoPlayer.setVideoTextureView(textureView)
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Every state change reports buffering, true only for STATE_BUFFERING. For
                // example, STATE_ENDED sends onPlaybackBuffering(false) and then
                // onPlaybackEnded().
                listeners.forEach { it.onPlaybackBuffering(playbackState == Player.STATE_BUFFERING) }
                if (playbackState == Player.STATE_ENDED) listeners.forEach { it.onPlaybackEnded() }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) = listeners.forEach { it.onIsPlayingChanged(isPlaying) }

            override fun onVolumeChanged(volume: Float) = listeners.forEach { it.onVolumeChanged(volume) }

            override fun onIsLoadingChanged(isLoading: Boolean) = listeners.forEach { it.onIsLoadingChanged(isLoading) }

            override fun onPlayerError(error: PlaybackException) = listeners.forEach { it.onPlayerError(error) }

            override fun onRenderedFirstFrame() = listeners.forEach { it.onRenderedFirstFrame() }

            override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) =
                listeners.forEach { it.onDeviceVolumeChanged(volume, muted) }

            override fun onVideoSizeChanged(videoSize: VideoSize) =
                listeners.forEach { it.onVideoSizeChanged(videoSize.width, videoSize.height) }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    fun addPlayerListener(listener: VideoPlayerListener) {
        listeners.add(listener)
    }

    fun registerSingleTapListener(listener: () -> Unit) {
        // Replaces any earlier listener, so only the last one registered is called.
        singleTapListener = listener
    }

    /** Pauses while the screen is in the background and releases the player when it is destroyed. */
    fun addLifeCycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Nothing resumes playback when the screen resumes; callers must call play again.
            override fun onPause(owner: LifecycleOwner) = pause()

            override fun onDestroy(owner: LifecycleOwner) = release()
        })
    }

    fun enableVideoControls(enabled: Boolean) {
        videoControlsEnabled = enabled
        // Enabling also shows the controls, and disabling hides them.
        videoControlsVisible = enabled
    }

    fun toggleDefaultVideoControlsVisibility() {
        // While controls are disabled the toggle does nothing.
        if (videoControlsEnabled) videoControlsVisible = !videoControlsVisible
    }

    /** Loads the clip at [uri], fetched with the HTTP [headers] given (a header without a value is left out). */
    fun loadMedia(uri: Uri, headers: Map<String, String?>) {
        // Null values are dropped first, so the !! cannot throw; {"A": "1", "B": null} sends only
        // header A.
        val dataSource = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers.filterValues { it != null }.mapValues { it.value!! })
        exoPlayer.setMediaSource(DefaultMediaSourceFactory(dataSource).createMediaSource(MediaItem.fromUri(uri)))
        // Prepare starts loading only; playback waits for play because playWhenReady is false by
        // default.
        exoPlayer.prepare()
    }

    /**
     * The duration in milliseconds is negative while unknown, so it is reported as 0 until the
     * media gives it.
     */
    fun duration(): Long = exoPlayer.duration.coerceAtLeast(0L)

    fun getCurrentPosition(): Long = exoPlayer.currentPosition

    fun play() = exoPlayer.play()

    fun pause() = exoPlayer.pause()

    fun stop() = exoPlayer.stop()

    fun restart() {
        exoPlayer.seekTo(0)
        exoPlayer.play()
    }

    fun seekTo(position: Long) = exoPlayer.seekTo(position)

    fun mute() {
        exoPlayer.volume = 0f
    }

    /** The frame showing now, or null before the first frame. */
    fun takeSnapshot(): Bitmap? = textureView.bitmap

    /**
     * Also run by the lifecycle observer on destroy; the player takes no commands afterwards.
     */
    fun release() = exoPlayer.release()
}
