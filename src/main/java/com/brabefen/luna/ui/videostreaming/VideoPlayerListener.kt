package com.brabefen.luna.ui.videostreaming

import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Forwards only ready, status and destroy. Prepare, buffering, seek, size and error events are
 * ignored.
 */
class VideoPlayerListener(private val readyCallback: () -> Unit, private val statusCallback: (Int) -> Unit, private val destroyCallback: () -> Unit) : IJKPlayerListener {
	override fun onDestroy() {
		destroyCallback()
	}

	override fun onReady() {
		readyCallback()
	}

	override fun onPrepared(p0: IMediaPlayer?) {
	}

	override fun onBufferingUpdate(p0: IMediaPlayer?, p1: Int) {
	}

	override fun onSeekComplete(p0: IMediaPlayer?) {
	}

	override fun onVideoSizeChanged(p0: IMediaPlayer?, p1: Int, p2: Int, p3: Int, p4: Int) {
	}

	override fun onError(p0: IMediaPlayer?, p1: Int, p2: Int) {
	}

	override fun onStatusChange(status: Int, obj: Any?) {
		// The obj argument is dropped; callers get the status code only.
		statusCallback(status)
	}
}
