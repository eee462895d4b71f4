/*
 * Routes data-stream calls to one of up to three protocol clients. Per-channel operations go to
 * the single client chosen by delegate, while enable, disable, onBackground and onForeground go to
 * every client that is non-null. The only state is the injected clients and the optional
 * configProtocol.
 */
package com.brabefen.luna.network.dataStream

import com.brabefen.luna.network.dataStream.DataStreamChannel.Protocol
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

class RxDataStreamMediator @Inject constructor(

  @DataStreamProtocol(Protocol.PUBNUB) private val pubnubClient: RxDataStream,
  @DataStreamProtocol(Protocol.MQTT) private val mqttClient: RxDataStream,
  @DataStreamProtocol(Protocol.ALIMQTT) private val aliMqttClient: RxDataStream? = null,
  val configProtocol: Protocol? = null

) : RxDataStream {

  // The configured protocol, if set, overrides the channel's own protocol.
  internal fun delegate(channel: DataStreamChannel): RxDataStream = when (configProtocol ?: channel.protocol) {
    // Throws when ALIMQTT is selected but no aliMqttClient was injected, even when configProtocol
    // forces ALIMQTT onto an MQTT channel. Any protocol other than ALIMQTT or MQTT falls through
    // to pubnubClient.
    Protocol.ALIMQTT -> aliMqttClient ?: throw NullPointerException("should initialize aliMqttClient if use ali mqtt protocol")
    Protocol.MQTT -> mqttClient
    else -> pubnubClient
  }

  override fun disable() {
    // filterNotNull skips a missing aliMqttClient, so lifecycle calls never throw the way delegate
    // does.
    for (dataStream in listOf(pubnubClient, mqttClient, aliMqttClient).filterNotNull())
      dataStream.disable()
  }

  override fun enable() {
    for (dataStream in listOf(pubnubClient, mqttClient, aliMqttClient).filterNotNull())
      dataStream.enable()
  }

  override fun getChannel(channel: DataStreamChannel) = delegate(channel).getChannel(channel)

  override fun isChannelOnline(channel: DataStreamChannel) = delegate(channel).isChannelOnline(channel)

  override fun onBackground() {
    for (dataStream in listOf(pubnubClient, mqttClient, aliMqttClient).filterNotNull())
      dataStream.onBackground()
  }

  override fun onForeground() {
    for (dataStream in listOf(pubnubClient, mqttClient, aliMqttClient).filterNotNull())
      dataStream.onForeground()
  }

  override fun publish(channel: DataStreamChannel, data: JsonObject) {
    delegate(channel).publish(channel, data)
  }

  override fun publishRx(channel: DataStreamChannel, data: JsonObject): Completable
      = delegate(channel).publishRx(channel, data)

  override fun getChannel(channel: DataStreamChannel, forceReconnect: Boolean)
      = delegate(channel).getChannel(channel, forceReconnect)

  /**
   * Reading this before anything assigns it throws UninitializedPropertyAccessException.
   */
  lateinit var backgroundTimer: Disposable
}
