/*
 * Builds a three-line debug string from the player's state and its current video and audio formats
 * and decoder counters, and publishes it through debugText. start registers a listener and
 * launches a main-thread loop that rebuilds the text once a second. Player events also trigger an
 * immediate rebuild. stop removes the listener and cancels the loop. A player error is kept in
 * errorMessage and replaces the first line until playback resumes.
 */
package com.talrabex.videoplayer

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Builds debug information text from an [ExoPlayer] and exposes it as a [StateFlow].
 *
 * While running, the text is refreshed once a second and on player state changes.
 */
@OptIn(UnstableApi::class)
class DebugTextViewHelper(
    private val player: ExoPlayer
) {

    private val scope = CoroutineScope( Dispatchers.Main )
    private var updateJob : Job? = null


    /**
     * Starts empty, so collectors see "" until start triggers the first refresh.
     */
    private val debugTextState = MutableStateFlow("")
    val debugText: StateFlow<String> = debugTextState.asStateFlow()


    /**
     * Guards start and stop against repeated calls, and its check in the loop condition ends the
     * refresh loop.
     */
    private var running = false

    /**
     * Set by onPlayerError and cleared once playback starts. While it is non-null, it replaces the
     * playback state line.
     */
    private var errorMessage: String? = null


    private val updater = object: Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Clears the error without refreshing, so the change appears on the next tick or
            // event.
            if( isPlaying ) {
                errorMessage = null
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            refresh()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            refresh()
        }

        override fun onPlayerError(error: PlaybackException) {
            errorMessage = error.message
            refresh()
        }


        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            refresh()
        }

    }


    fun refresh() {
        // A StateFlow only emits when the new string differs, so unchanged ticks cause no updates.
        debugTextState.value = buildDebugText()
    }



    fun audioInfo(): String {

        val format = player.audioFormat
        val counters = player.audioDecoderCounters
        // Returns "" when no audio track is active or no decoder counters exist yet. Example:
        // "audio/mp4a-latm(id:2 hz:44100 ch:2 sib:0 ...)". A null id prints as "id:null".
        if( format != null && counters != null ) {

            val codec = format.sampleMimeType
            val trackId = format.id
            val rate = format.sampleRate
            val ch = format.channelCount
            val formattedCounters = formatDecoderCounters(counters)

            return "$codec(id:$trackId hz:$rate ch:$ch$formattedCounters)"
        } else {
            return ""
        }

    }

    fun buildDebugText(): String {
        // Missing video or audio info still leaves its line, holding only the leading space.
        return playbackStateText() + "\n " + videoInfo() + "\n " + audioInfo()
    }

    fun playbackStateText(): String {
        val playbackState = player.playbackState
        val text = when( playbackState ) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_IDLE -> "idle"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        // Example: playWhenReady true, STATE_READY, index 0 gives "playWhenReady:true,
        // playbackState:ready item:0". An error whose message is null falls back to this text.
        return errorMessage ?: ("playWhenReady:" + player.playWhenReady + ", playbackState:" + text + " item:" + player.currentMediaItemIndex)
    }

    fun videoInfo(): String {
        val format = player.videoFormat
        val counters = player.videoDecoderCounters
        if( format != null && counters != null ) {
            val codec = format.sampleMimeType
            val trackId = format.id
            val height = format.height
            val width = format.width
            val pixelRatio = formatPixelAspectRatio( format.pixelWidthHeightRatio )
            val formattedCounters = formatDecoderCounters( counters )
            val vpoRatio = formatAverageFrameOffset(
                counters.totalVideoFrameProcessingOffsetUs,
                counters.videoFrameProcessingOffsetCount
            )

            return "$codec(id:$trackId r:${width}x$height$pixelRatio$formattedCounters vfpo: $vpoRatio)"
        } else {
            return ""
        }

    }


    fun start() {
        // Repeated calls add no second listener or loop.
        if( running ) {
            return
        }
        running = true
        player.addListener(updater)
        updateJob = scope.launch {
            while ( running ) {
                // Refreshes immediately, then every 1000 ms while running.
                refresh()
                delay(1000)
            }
        }
    }

    fun stop() {
        if( !running ) {
            return
        }
        running = false
        player.removeListener(updater)
        // Cancellation takes effect at the delay, so no refresh follows stop.
        updateJob?.cancel("Update job stopped")
    }


    companion object {

        fun formatDecoderCounters( it: DecoderCounters? ) : String{
            return if( it != null ) {
                // Called before reading, so counts written on the playback thread are visible
                // here. The leading space in the result lets it append directly after ch: or the
                // resolution.
                it.ensureUpdated()
                val skippedInputBufferCount = it.skippedInputBufferCount
                val sos = it.skippedOutputBufferCount
                val rb = it.renderedOutputBufferCount
                val db = it.droppedBufferCount
                val mcdb = it.maxConsecutiveDroppedBufferCount
                val dk = it.droppedToKeyframeCount
                " sib:$skippedInputBufferCount sb:$sos rb:$rb db:$db mcdb:$mcdb dk:$dk"
            } else {
                ""
            }

        }


        /** Returns video frame pixel aspect ratio string to be shown, or an empty string if the aspect ratio is unknown or 1. */
         fun formatPixelAspectRatio( pixelAspectRatio: Float): String {
            // NO_VALUE marks an unknown ratio. Example: 1.3333 becomes " par:1.33", and US locale
            // keeps the dot decimal separator.
            if (pixelAspectRatio == Format.NO_VALUE.toFloat() || pixelAspectRatio == 1f) {
                return ""
            } else {
                return " par:" + String.format(Locale.US, "%.02f", pixelAspectRatio)
            }
        }

         fun formatAverageFrameOffset(
             totalVideoFrameProcessingOffsetUs: Long,
             videoFrameProcessingOffsetCount: Int
         ):String {
            // Avoids dividing by zero when no frames were measured. Example: a total of 5000 µs
            // over 4 frames gives "1250", with any fraction truncated.
            if( videoFrameProcessingOffsetCount == 0 ) {
                return "N/A"
            } else {
                return ( totalVideoFrameProcessingOffsetUs.toDouble() / videoFrameProcessingOffsetCount.toDouble()).toLong().toString()
            }

        }


    }



}
