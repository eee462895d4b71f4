/*
 * Bridges the MQTT SDK into a coroutine channel. Each arriving message is parsed with Gson into
 * XmMqttResponse and, depending on its message type, turned into an XmMqttEvent sent with trySend,
 * which does not suspend and simply fails when the channel cannot take the event. Status changes
 * are mapped the same way and also update the shared static XmVideoStreamingRepository.configReady
 * flag. A successful config step calls startConnect itself, so ConnectedMQTT can only follow after
 * config has succeeded.
 */
package com.brabefen.luna.ui.videostreaming

import com.google.gson.Gson
import com.xm.xm_mqtt.bean.XmMqttMsgType
import com.xm.xm_mqtt.bean.XmMqttResponse
import com.xm.xm_mqtt.bean.XmMqttStatus
import com.xm.xm_mqtt.callback.XmMqttListener
import kotlinx.coroutines.channels.ProducerScope
import org.json.JSONObject

class XmMqttResponseListener(private val repository: XmVideoStreamingRepository, private val channel: ProducerScope<XmMqttEvent>) : XmMqttListener() {
	override fun onMessageArrived(msgType: Int, isResult: Boolean, topic: String, jsonObject: JSONObject) {
		XmVideoStreamingRepository.logger.debug("onMessageArrived: {}, {}, {}, {}", msgType, isResult, topic, jsonObject)
		// A parse failure is only logged; the failed Result is kept, and each branch decides
		// whether it can still act without it.
		val response = runCatching {
			Gson().fromJson(jsonObject.toString(), XmMqttResponse::class.java)
		}.onFailure {
			XmVideoStreamingRepository.logger.error("parse json error", it)
		}
		when (msgType) {
			999 -> {
				// Type 999 sends even when parsing failed, falling back to an empty serial number
				// and the callback's own isResult flag.
				val serialNumber = response.getOrNull()?.expands?.sn ?: ""
				val isSuccess = response.getOrNull()?.isResult ?: isResult
				channel.trySend(XmMqttEvent.CommandResponse.AppControl.Linger(serialNumber, isSuccess))
			}

			XmMqttMsgType.mqtt_setup_quick_reply -> {
				// For a quick reply and a wake-up an unparsable message sends nothing.
				if (response.isSuccess) {
					val mqttResponse = response.getOrThrow()
					// A negative result with no code key is treated as a timeout and sends a null
					// outcome; any other reply sends the parsed isResult.
					if (!isResult && !jsonObject.has("code")) {
						XmVideoStreamingRepository.logger.error("MQTT - quick reply is timeout")
						val serialNumber = mqttResponse.expands.sn
						channel.trySend(XmMqttEvent.CommandResponse.QuickReply(serialNumber, null))
					} else {
						XmVideoStreamingRepository.logger.debug("MQTT - quick reply has response: ${mqttResponse.isResult}")
						val serialNumber = mqttResponse.expands.sn
						channel.trySend(XmMqttEvent.CommandResponse.QuickReply(serialNumber, mqttResponse.isResult))
					}
				}
			}

			990000 -> {
				if (isResult) {
					try {
						// This only logs the data string. A missing payload or data key throws
						// JSONException, which is printed and swallowed.
						val payLoad = jsonObject.getJSONObject("payload")
						val dataJson = payLoad.getString("data")
						XmVideoStreamingRepository.logger.debug("message：$dataJson")
					} catch (e1: Exception) {
						e1.printStackTrace()
					}
				}
			}

			XmMqttMsgType.mqtt_wake_up -> {
				if (response.isSuccess) {
					val mqttResponse = response.getOrThrow()
					// Only a failed wake-up emits an event; a successful one just logs its cmd and
					// status.
					if (!isResult) {
						XmVideoStreamingRepository.logger.debug("wake up failed")
						val serialNumber = mqttResponse.expands.sn
						channel.trySend(XmMqttEvent.WakeUpDeviceFailed(serialNumber))
					} else {
						val status = mqttResponse.payload.status
						val cmd = mqttResponse.expands.cmd
						XmVideoStreamingRepository.logger.debug("cmd:$cmd status:$status")
					}
				}
			}

			XmMqttMsgType.mqtt_wake_up_cs -> {
				XmVideoStreamingRepository.logger.debug("device is waked up(not app calls)")
			}

			else -> {
				// Other types count only when the callback reports a result, parsing succeeded,
				// and the message is a P2P status event notify. The cmd then picks one of three
				// handlers.
				if (isResult && response.isSuccess) {
					val mqttResponse = response.getOrThrow()
					if (mqttResponse.isEventNotify && mqttResponse.isP2PStatus) {
						val serialNumber = mqttResponse.expands.sn
						val cmd = mqttResponse.expands.cmd
						val onlineStatus = mqttResponse.payload.online_status
						if (cmd == XunMeiMQTTResponse.DEVICE_STATUS.cmd) {
							XmVideoStreamingRepository.logger.debug("device status:$onlineStatus")
							// Only online status -6 sends DeviceOffline; every other status is
							// just logged.
							if (onlineStatus == -6) {
								channel.trySend(XmMqttEvent.DeviceOffline(serialNumber))
							}
						} else if (cmd == XunMeiMQTTResponse.DEVICE_P2P_INFO.cmd) {
							// Status 1 sends WakeUpDeviceSuccess with the payload's P2P fields, 0
							// only logs, and other values do nothing.
							if (onlineStatus == 1) {
								XmVideoStreamingRepository.logger.debug("wake up success, try to connect device ${XunMeiMQTTResponse.DEVICE_P2P_INFO.cmd}")
								val p2pId = mqttResponse.payload.xp2p_info
								val cryptoKey = mqttResponse.payload.p2p_name
								val product = mqttResponse.payload.p2p_product
								channel.trySend(
									XmMqttEvent.WakeUpDeviceSuccess(
										serialNumber,
										p2pId,
										cryptoKey,
										product,
									),
								)
							} else if (onlineStatus == 0) {
								XmVideoStreamingRepository.logger.debug("device is offline, wait response")
							}
						} else if (cmd == XunMeiMQTTResponse.DEVICE_LATEST_P2P_INFO.cmd) {
							// Unlike the P2P info cmd above, this one sends WakeUpDeviceSuccess
							// whatever the online status is.
							XmVideoStreamingRepository.logger.debug("wake up success, try to connect device ${XunMeiMQTTResponse.DEVICE_LATEST_P2P_INFO.cmd}")
							val p2pId = mqttResponse.payload.xp2p_info
							val cryptoKey = mqttResponse.payload.p2p_name
							val product = mqttResponse.payload.p2p_product
							channel.trySend(
								XmMqttEvent.WakeUpDeviceSuccess(
									serialNumber,
									p2pId,
									cryptoKey,
									product,
								),
							)
						}
					}
				}
			}
		}
	}

	override fun onStatusChange(state: Int) {
		// States not listed below are ignored.
		when (state) {
			XmMqttStatus.Status_Connected -> {
				XmVideoStreamingRepository.logger.debug("connected mqtt")
				channel.trySend(XmMqttEvent.ConnectedMQTT)
			}

			XmMqttStatus.Status_Disconnect -> {
				XmVideoStreamingRepository.logger.debug("mqtt disconnect：" + repository.mqttManager.mqttConfigSetting.isAutoConnect())
				channel.trySend(XmMqttEvent.DisconnectMQTT)
			}

			XmMqttStatus.Status_Stop_MQTT -> {
				XmVideoStreamingRepository.logger.debug("stop mqtt")
				channel.trySend(XmMqttEvent.StopMQTT)
			}

			XmMqttStatus.Status_Config_Fail -> {
				XmVideoStreamingRepository.logger.error("config fail, retry")
				// Every config or key failure clears configReady; only Status_Config_Succeed sets
				// it.
				XmVideoStreamingRepository.configReady = false
				channel.trySend(XmMqttEvent.ConfigError)
			}

			XmMqttStatus.Status_Config_Succeed -> {
				XmVideoStreamingRepository.logger.debug("config succeed")
				XmVideoStreamingRepository.configReady = true
				// No event is sent here; ConnectedMQTT is sent only from the Status_Connected
				// branch.
				repository.mqttManager.startConnect()
			}

			XmMqttStatus.Status_Config_Fail_Host -> {
				XmVideoStreamingRepository.logger.error("config fail host")
				XmVideoStreamingRepository.configReady = false
				channel.trySend(XmMqttEvent.ConfigError)
			}

			XmMqttStatus.Status_Illegal_Error -> {
				XmVideoStreamingRepository.logger.error("key or secret error, need request api to get latest info")
				XmVideoStreamingRepository.configReady = false
				// A rejected key or secret gets its own KeySecretError event rather than
				// ConfigError.
				channel.trySend(XmMqttEvent.KeySecretError)
			}

			else -> {
			}
		}
	}
}
