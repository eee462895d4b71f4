/*
 * Gives every VideoPlayerListener callback an empty body, so a subclass overrides only the events
 * it needs. Being abstract, it must be subclassed before use.
 */
package com.talrabex.videoplayer

abstract class DefaultVideoPlayerListener: VideoPlayerListener {
    override fun onPlaybackEnded() {}

    override fun onRenderedFirstFrame() {}


    override fun onPlaybackBuffering(isBuffering: Boolean) {}


    override fun onIsPlayingChanged(isPlaying: Boolean) {}


    override fun onVolumeChanged(volume: Float) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}


    override fun onPlayerError(error: Exception) {}

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onVideoSizeChanged(width: Int, height: Int) {}
}
