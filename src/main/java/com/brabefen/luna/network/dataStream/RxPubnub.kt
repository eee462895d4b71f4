/*
 * Wraps a PubNub client as an Rx data stream: messages arriving on subscribed channels go into one
 * PublishProcessor per channel, and outgoing JSON is published on an IO thread with retries gated
 * on connectivity. The client and the per-channel holder map live in the companion object, so
 * every instance shares them and building a new instance destroys the previous client. Each
 * publish is tagged with origin "luna" and a per-channel sequence number. The listener drops these
 * echoes except "self-five", which isChannelOnline uses as a round-trip probe.
 */
package com.brabefen.luna.network.dataStream

import android.util.ArrayMap
import com.brabefen.luna.utils.rx.FlowableToSingle
import com.brabefen.luna.utils.rx.NetworkConnectivityObserver
import com.brabefen.luna.utils.rx.Rx
import com.google.gson.JsonObject
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNReconnectionPolicy
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.functions.Functions
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmField
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class RxPubnub(
  channels: List<DataStreamChannel>,
  private val connectivityObserver: NetworkConnectivityObserver,
  private val logMessageBody: Boolean = false,
  private val publishKey: String,
  private val subscribeKey: String,
  private val origin: String? = null
) : RxDataStream {
  /**
   * Clears pending publish subscriptions and disconnects. The flag makes publishRx complete
   * without sending until enable() or onForeground() clears it; streams returned by getChannel are
   * not disposed here.
   */
  override fun disable() {
    disposables.clear()
    pubnub.disconnect()
    disabled = true
  }

  /**
   * Reconnects the shared client and lets publishRx send again.
   */
  override fun enable() {
    pubnub.reconnect()
    disabled = false
  }

  override fun getChannel(channel: DataStreamChannel): Flowable<JsonObject> = getChannel(channel, false)

  /**
   * Subscribing publishes a self-five on the same channel, and handleMessage lets that echo
   * through despite its "luna" origin. The result is true if a message passing the self-five
   * predicate reaches FlowableToSingle within 2 seconds; a timeout or any error maps to false.
   */
  override fun isChannelOnline(channel: DataStreamChannel): Single<Boolean> {
    return getChannel(channel)
        .doOnSubscribe {
          // inject self-five message that we listen for and report source as luna
          val selfFive = JsonObject().apply {
            addProperty("status", "self-five")
            addProperty("origin", "luna")
          }
          publish(channel, selfFive)
        }
        .to(FlowableToSingle { it.has("status") && it["status"].asString == "self-five" })
        .timeout(2, TimeUnit.SECONDS)
        .map { true }
        .onErrorReturn { false }
  }

  /**
   * Besides disconnecting, this destroys the shared client; unlike disable(), it leaves the
   * disabled flag unchanged.
   */
  override fun onBackground() {
    LOG.debug("background - tearing down connections")
    disposables.clear()
    pubnub.disconnect()
    pubnub.destroy()
  }

  override fun onForeground() {
    LOG.debug("foreground - reestablishing connections connections")
    pubnub.reconnect()
    disabled = false
  }

  /**
   * Completion and errors are both ignored. The subscription is kept in disposables so that
   * disable() and onBackground() cancel a publish still waiting to retry.
   */
  override fun publish(channel: DataStreamChannel, data: JsonObject) {
    disposables.add(publishRx(channel, data).subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()))
  }

  override fun publishRx(
    channel: DataStreamChannel,
    data: JsonObject
  ): Completable {
    // While disabled nothing is sent and the returned Completable completes at once.
    if (disabled) {
      LOG.warn("Warning - client is force-disabled. Call enable()")
      return Completable.complete()
    }

    return channel.channel.let { channel ->
      LOG.debug("channel: {} - publishing message:\n{}", channel.substring(0, 10), data)

      // The action runs again on every retry, so each attempt takes a new sequence number: a first
      // try sent with 3 that fails is resent with 4. The caller's JsonObject is modified in place.
      // A channel with no holder gets a JSON null sequence.
      Completable.fromAction {
        data.addProperty("origin", "luna")
        data.addProperty("sequence_number", holders[channel]?.getSequence())

        // sync() blocks the IO thread until the server answers and throws on failure, which
        // reaches retryWhen.
        pubnub.publish()
            .channel(channel)
            .message(data)
            .usePOST(true)
            .sync()
        LOG.debug("Publish on channel {} with seq:{} successful!", channel, data["sequence_number"])
      }.subscribeOn(Schedulers.io())
          .retryWhen { quux ->
            quux.flatMap { e ->
              LOG.error("Error publishing on channel {} with seq: {}", channel.substring(0, 10), data["sequence_number"], e)
              // retry once connectivity is back
              connectivityObserver.observe()
                  .filter(Rx.IDENTITY_PREDICATE)
                  .firstElement()
                  .toFlowable()
            }
          }
    }
  }

  /**
   * Creates holders lazily for channels not given at construction and subscribes the shared client
   * to them; a known channel returns its existing holder without subscribing again.
   */
  private fun holderForChannel(channel: String): PubnubDataHolder {
    var holder = holders[channel]
    if (holder == null) {
      holder = PubnubDataHolder()
      holders[channel] = holder
      pubnub.subscribe()
          .channels(listOf(channel))
          .execute()
      holders[channel] = holder
    }

    return holder
  }

  /**
   * The holder is looked up on the main thread, after an optional disconnect/reconnect cycle. The
   * result is the holder's PublishProcessor, so subscribers only see messages arriving after they
   * subscribe, and the stream never completes on its own.
   */
  override fun getChannel(channel: DataStreamChannel, forceReconnect: Boolean) =
      Flowable.fromCallable { holderForChannel(channel.channel) }
          .doOnSubscribe {
            if (forceReconnect) {
              pubnub.disconnect()
              pubnub.reconnect()
            }
          }
          .subscribeOn(AndroidSchedulers.mainThread())
          .flatMap { holder -> holder.stream }

  /**
   * Holds only the subscriptions made by publish().
   */
  private val disposables: CompositeDisposable = CompositeDisposable()

  private var disabled = false

  init {
    // A fresh user id is generated for each instance. Connections use TLS, except to an origin
    // that a setting names (a service on this machine), and the SDK's own logging is off.
    destroyShared()
    pubnub = PubNub(
        PNConfiguration(UserId(MqttAsyncClient.generateClientId()))
            .setPublishKey(publishKey)
            .setSubscribeKey(subscribeKey)
            .setLogVerbosity(PNLogVerbosity.NONE)
            .setReconnectionPolicy(PNReconnectionPolicy.EXPONENTIAL)
            .setSecure(true)
            .also { if (origin != null) it.setOrigin(origin).setSecure(false) })

    // Inserts into the shared map: a channel already there gets a fresh holder, so Flowables
    // obtained earlier for it stop receiving messages.
    channels.map {
      it.channel to PubnubDataHolder()
    }.toMap(holders)

    val subKeys = channels.map { it.channel }
    // Only message events are acted on; status events are logged and all others ignored.
    pubnub.addListener(object : SubscribeCallback() {
      override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        LOG.debug("Pubnub Status for channel: ${pnStatus.affectedChannels} - Operation: ${pnStatus.operation} \nStatus: ${pnStatus.category}")
      }

      override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        handleMessage(pnMessageResult)
      }

      override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        // no-op
      }

      override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        // no-op
      }

      override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        // no-op
      }

      override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        // no-op
      }

      override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        // no-op
      }

      override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        // no-op
      }

      override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        // no-op
      }
    })

    // One subscription covers every constructor channel; later channels are added by
    // holderForChannel.
    pubnub.subscribe()
        .channels(subKeys)
        .execute()
  }

  /**
   * Only JSON objects for channels that have a holder are emitted. For example, {"origin":"web"}
   * passes, {"origin":"luna","x":1} is dropped, and {"origin":"luna","status":"self-five"} passes.
   */
  private fun handleMessage(pnMessage: PNMessageResult) {
    if (pnMessage.message == null) return
    val message = pnMessage.message

    if (message.isJsonObject) {
      // skip messages with origin "luna" (sent by this client), except the self-five echo
      val messageAsJson = message.asJsonObject
      if (messageAsJson.has("origin") && messageAsJson["origin"].asString == "luna" &&
          messageAsJson["status"]?.asString != "self-five") return

      // Full bodies are logged only when logMessageBody is set; otherwise only the channel name is
      // logged.
      if (logMessageBody) {
        LOG.debug("Pubnub Message on channel: ${pnMessage.channel} = \n\t$message")
      } else {
        LOG.debug("Pubnub Message on channel: {}", pnMessage.channel)
      }
      val holder = holders[pnMessage.channel]
      holder?.emitMessage(messageAsJson)
    }
  }

  /**
   * One per channel: stream fans incoming messages out to all current subscribers, and sequence
   * numbers outgoing publishes.
   */
  internal class PubnubDataHolder {
    internal val stream: PublishProcessor<JsonObject> = PublishProcessor.create()
    private val sequence: AtomicLong = AtomicLong(0)
    fun emitMessage(message: JsonObject) {
      stream.onNext(message)
    }

    /**
     * Returns the current value, then increments it, so the first call gives 0 and the next gives
     * 1.
     */
    fun getSequence() = sequence.getAndIncrement()
  }

  /**
   * Shared by all instances, so they subscribe, publish and receive through one client and one
   * map.
   */
  companion object {
    private lateinit var pubnub: PubNub

    private fun destroyShared() {
      if (::pubnub.isInitialized) pubnub.destroy()
    }
    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(RxPubnub::class.java)
    /**
     * Synchronized because it is touched by holderForChannel on the main thread, by publishRx on
     * IO threads and by listener callbacks.
     */
    private val holders: MutableMap<String, PubnubDataHolder> =
        Collections.synchronizedMap(ArrayMap<String, PubnubDataHolder>(4))
  }
}
