/*
 * Adapts the IJK player listener to three lambdas supplied by the caller. Ready and destroy are
 * forwarded unchanged, status changes pass only the status code, and every other player callback
 * is ignored.
 */
package com.brabefen.luna.ui.videostreaming

import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener
import tv.danmaku.ijk.media.player.IMediaPlayer

class VideoPlayerListener(private val readyCallback: () -> Unit, private val statusCallback: (Int) -> Unit, private val destroyCallback: () -> Unit) : IJKPlayerListener {
	override fun onDestroy() {
		destroyCallback()
	}

	override fun onReady() {
		readyCallback()
	}

	override fun onPrepared(player: IMediaPlayer?) {
	}

	override fun onBufferingUpdate(player: IMediaPlayer?, percent: Int) {
	}

	override fun onSeekComplete(player: IMediaPlayer?) {
	}

	override fun onVideoSizeChanged(player: IMediaPlayer?, width: Int, height: Int, sarNum: Int, sarDen: Int) {
	}

	override fun onError(player: IMediaPlayer?, what: Int, extra: Int) {
	}

	/**
	 * The obj argument is dropped.
	 */
	override fun onStatusChange(status: Int, obj: Any?) {
		statusCallback(status)
	}
}
