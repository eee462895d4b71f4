/*
 * Callbacks through which a video player reports playback progress, buffering, loading, volume,
 * video size and errors to whoever listens.
 */
package com.talrabex.videoplayer

/** What the video player reports while it plays. */
interface VideoPlayerListener {
    fun onPlaybackEnded()

    fun onRenderedFirstFrame()

    fun onPlaybackBuffering(isBuffering: Boolean)

    fun onIsPlayingChanged(isPlaying: Boolean)

    fun onVolumeChanged(volume: Float)

    fun onIsLoadingChanged(isLoading: Boolean)

    fun onPlayerError(error: Exception)

    fun onDeviceVolumeChanged(volume: Int, muted: Boolean)

    fun onVideoSizeChanged(width: Int, height: Int)
}
