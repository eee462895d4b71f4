/*
 * Turns callbacks from the P2P SDK into IotCallbackData posted to the repository, choosing the
 * data by event code and by the IotPlay mode given at construction. In playback mode it also
 * starts the stream itself when event 1004 arrives, using the start and end strings passed in.
 * Device JSON messages are mapped by their type key to error data, and the remaining overrides do
 * nothing.
 */
package com.brabefen.luna.ui.videostreaming

import com.jalvivia.xm_iot_sdk.impl.CustomXP2PCallback
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ConnectP2PCallback(
	private val play: IotPlay,
	private val repository: XmVideoStreamingRepository,
	private val startTime: String,
	private val endTime: String,
) : CustomXP2PCallback() {
	/**
	 * Event codes other than 1003, 1004, 1005 and 1008 post nothing.
	 */
	override fun xp2pEventNotify(id: String?, msg: String?, event: Int) {
		when (event) {
			1003 -> {
				XmVideoStreamingRepository.logger.error("p2p disconnected, stop stream and retry")
				repository.postCallback(IotCallbackData(true, false, false, null))
			}

			1004 -> {
				when (play) {
					IotPlay.START_LIVE -> {
						XmVideoStreamingRepository.logger.debug("p2p connected, start live")
						repository.postCallback(IotCallbackData(false, false, true, null))
					}

					IotPlay.START_PLAY_BACK -> {
						XmVideoStreamingRepository.logger.debug("p2p connected, start play back")
						try {
							// The strings must hold whole milliseconds, and toSeconds truncates,
							// so "1500" becomes 1. A non-numeric string throws
							// NumberFormatException, which the catch below turns into
							// PLAY_BACK_ERROR.
							val startTs = TimeUnit.MILLISECONDS.toSeconds(startTime.toLong())
							val endTs = TimeUnit.MILLISECONDS.toSeconds(endTime.toLong())
							val result = repository.playerController.startPlayBack(startTs.toString(), endTs.toString())
							// Only a positive return counts as started; zero or a negative value
							// posts PLAY_BACK_ERROR.
							if (result > 0) {
								XmVideoStreamingRepository.logger.debug("start play back successful")
							}else{
								XmVideoStreamingRepository.logger.error("start play back fail, show retry")
								repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.PLAY_BACK_ERROR))
								return
							}
						}catch (e: Exception) {
							XmVideoStreamingRepository.logger.error("transfer error: $e")
							repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.PLAY_BACK_ERROR))
							return
						}

					}
					// Online mode posts nothing when the connection is made.
					IotPlay.START_PLAY_ONLINE -> {}
				}

			}

			1005 -> {
				XmVideoStreamingRepository.logger.error("p2p init error")
				repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.P2P_INIT_ERROR))
			}

			1008 -> {
				XmVideoStreamingRepository.logger.debug("p2p stream end, maybe finish play back")
				repository.postCallback(IotCallbackData(false, true, false, null))
			}
		}
	}

	/**
	 * A null object or one without a type key posts nothing, and unknown types are ignored; the
	 * reply is always a new empty JSONObject.
	 */
	override fun onDeviceMsgArrived(id: String?, json: JSONObject?): JSONObject {

		json?.let {
			if (it.has("type")) {
				val type = it.getInt("type")
				when (type) {
					1000 -> {
						XmVideoStreamingRepository.logger.error("The timestamp is error.")
						repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.PLAY_BACK_ERROR))
					}

					1001 -> {
						XmVideoStreamingRepository.logger.error("The video is out of 20 videos.")
						repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.PLAY_BACK_LOCK_NO_VIDEO))
					}

					1200 -> {
						XmVideoStreamingRepository.logger.error("username or password is incorrect.")
						repository.postCallback(IotCallbackData(false, false, false, IotCallbackError.P2P_AUTH_FAILED))
					}
				}
			}
		}

		return JSONObject()
	}

	override fun commandRequest(id: String?, msg: String?) {

	}

	override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

	}

	override fun avDataCloseHandle(id: String?, msg: String?, errorCode: Int) {

	}

	override fun fail(msg: String?, errorCode: Int) {

	}

	override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int): String {
		return ""
	}

}
