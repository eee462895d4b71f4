/*
 * Turns MQTT channels into Flowables of JsonObject and publishes JSON to them, tagging each
 * outgoing message with an origin and a per-channel sequence number. Each channel has one
 * StreamHolder in streamHolders, which getChannel, publishRx and dispatchMessage all share.
 * onForeground connects the driver, subscribes it to every known channel and sends incoming
 * messages to their holders. onBackground disconnects and disposes that subscription, so
 * onForeground must run first because disposables is lateinit. A driver disconnect leads to
 * reconnectWhenForeground, which reconnects once the device is online unless disable() was called.
 */
package com.brabefen.luna.network.dataStream

import android.annotation.SuppressLint
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.brabefen.luna.network.dataStream.mqtt.ArrayMapMemoryPersistence
import com.brabefen.luna.network.dataStream.mqtt.MqttDriver
import com.brabefen.luna.network.dataStream.mqtt.MqttKeepAlive
import com.brabefen.luna.network.dataStream.mqtt.MqttMessage
import com.brabefen.luna.utils.rx.NetworkConnectivityObserver
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.reactivestreams.Publisher
import org.slf4j.LoggerFactory

@Deprecated(
    message = "Expects username and password to be readily available",
    replaceWith = ReplaceWith("RxMqtt2")
)
/**
 * A null brokerURI falls back to DEFAULT_BROKER when the client is built.
 */
class RxMqtt(
    brokerURI: String? = DEFAULT_BROKER,
    channels: List<DataStreamChannel>,
    private val gson: Gson,
    val connectivityObserver: NetworkConnectivityObserver,
    private val mqttUsername: String? = null,
    private val mqttPassword: String? = null
) : RxDataStream {

    /**
     * One holder per channel name, so all subscribers of a channel share a single processor and
     * sequence counter.
     */
    private val streamHolders: HashMap<String, StreamHolder> = HashMap(channels.size)

    private var disabled = false

    /**
     * This represents the connection to the MQTT broker.
     *
     * On foreground, we [MqttDriver.connect] and begin receiving messages.
     *
     * On background, we [MqttDriver.disconnect] and don't receive messages. Once on the foreground
     * again, existing consumers of [getChannel] will resume receiving messages.
     */
    private var driver = MqttDriver(
        pahoClient = MqttAsyncClient(
            brokerURI ?: DEFAULT_BROKER,
            MqttAsyncClient.generateClientId(),
            ArrayMapMemoryPersistence(),
            MqttKeepAlive()
        ),
        connectOptions = MqttConnectOptions().apply {
            isCleanSession = true
            // Paho does not reconnect on its own; reconnectWhenForeground handles reconnection
            // instead.
            isAutomaticReconnect = false
            keepAliveInterval = 30
            // Credentials are set only when both are present; if either is null the client
            // connects without them.
            if (mqttUsername != null && mqttPassword != null) {
                this.userName = mqttUsername
                this.password = mqttPassword.toCharArray()
            }
        },
        disconnectObserver = ::reconnectWhenForeground
    )

    /**
     * Unless the client is disabled and while the app is in the foreground, waits until the
     * connectivity observer reports that we are online and then reconnects the driver.
     */
    private fun reconnectWhenForeground(driver: MqttDriver) {
        if (disabled) {
            return
        }

        if (ProcessLifecycleOwner.get()
                .lifecycle
                .currentState
                .isAtLeast(Lifecycle.State.STARTED)
        ) {
            // Waits for the first online emission, then reconnects the driver field rather than
            // the parameter; in the background nothing happens here and onForeground connects
            // later.
            connectivityObserver.observe()
                .filter { online -> online }
                .firstElement()
                .flatMapCompletable { this.driver.reconnect() }
                .subscribe({ LOG.debug("reconnected") }, { LOG.error("Error reconnecting", it) })
        }
    }

    private lateinit var disposables: CompositeDisposable

    @SuppressLint("CheckResult")
    override fun publish(channel: DataStreamChannel, data: JsonObject) {
        // Fire-and-forget: success and errors are both ignored.
        publishRx(channel, data)
            .subscribe({}, {})
    }

    override fun publishRx(channel: DataStreamChannel, data: JsonObject): Completable {
        if (disabled) {
            LOG.warn("Warning - client is force-disabled. Call enable()")
            // When disabled, callers see a completed publish although nothing is sent.
            return Completable.complete()
        }
        val channel = channel.channel
        // Changes the caller's JsonObject; processMessage later drops echoes carrying this origin.
        data.addProperty("origin", "luna")
        // Stays JSON null until getChannel has created a holder; after that it counts up per
        // channel, e.g. 0, 1, 2.
        data.addProperty("sequence_number", streamHolders[channel]?.getSequence())
        val payload = data.toString()
        return driver.publish(
            channel, payload
        )
    }

    override fun getChannel(channel: DataStreamChannel): Flowable<JsonObject> {
        return this.getChannel(channel, forceReconnect = false)
    }

    override fun getChannel(
        channel: DataStreamChannel,
        forceReconnect: Boolean,
    ): Flowable<JsonObject> = Single.just(forceReconnect)
        .flatMapCompletable(::reconnectIfForced)
        .andThen(Single.fromCallable { getOrCreateHolder(channel.channel) })
        .flatMapPublisher { holder -> holder.getStream() }

    /**
     * Returns the holder for [channel], creating it and subscribing the driver to the channel
     * if it doesn't exist yet.
     */
    private fun getOrCreateHolder(channel: String) =
        this.streamHolders[channel]
            ?: StreamHolder(gson).let {
                // The holder is stored before the driver subscribes, so later lookups find it.
                streamHolders[channel] = it
                driver.addChannel(listOf(channel))
                it
            }

    private fun reconnectIfForced(force: Boolean): CompletableSource {
        return if (force) driver.reconnect() else Completable.complete()
    }

    override fun onForeground() {
        // A fresh composite each time, because the previous one was disposed in onBackground.
        disposables = CompositeDisposable()
        val disposable = driver.connect()
            .andThen(
                Flowable.defer(this::observeDriverMessages)
            )
            .subscribe(::dispatchMessage, ::logChannelError)
        disposables += disposable
    }

    override fun onBackground() {
        driver.disconnect()
        disposables.dispose()
    }

    /**
     * When the driver is connected, we must monitor messages and send to the correct [streamHolders]
     */
    private fun observeDriverMessages(): Publisher<MqttMessage> {
        driver.addChannel(channels = streamHolders.keys.toList())
        return driver.observeMessages()
    }

    private fun dispatchMessage(message: MqttMessage) {
        // A message on a channel no one has requested creates a holder, and since the new
        // processor has no subscribers the message is dropped.
        getOrCreateHolder(message.channel).processMessage(message)
    }

    private fun logChannelError(throwable: Throwable) {
        LOG.error("Error on a channel!", throwable)
    }


    /**
     * Contains a [PublishProcessor] for a channel, as well as the sequence number of the next
     * message.
     */
    private class StreamHolder(val gson: Gson) {
        private val processor = PublishProcessor.create<JsonObject>()

        fun getStream(): PublishProcessor<JsonObject> {
            return processor
        }

        private val sequenceNumber = AtomicLong(0)
        fun getSequence() = sequenceNumber.getAndIncrement()

        fun processMessage(message: MqttMessage) {
            val jsonObject = gson.fromJson(message.payload, JsonObject::class.java)
            // Example: origin "luna" with status "ack" is dropped, origin "luna" with status
            // "self-five" is delivered, and a message with no origin is delivered.
            if (jsonObject.has("origin") && jsonObject["origin"].asString == "luna" && jsonObject["status"]?.asString != "self-five") {
                LOG.debug(
                    "filtered message with origin:{} status:{}",
                    jsonObject["origin"],
                    jsonObject["status"]
                )
                return
            }
            LOG.debug("channel: {} received message: {}", message.channel, jsonObject)
            processor.onNext(jsonObject)
        }
    }

    override fun isChannelOnline(channel: DataStreamChannel): Single<Boolean> {
        // The channel argument is unused; the result is true if the driver reports a status within
        // 10 seconds, and false on timeout or error.
        return driver.getStatus()
            .timeout(10, TimeUnit.SECONDS)
            .map { true }
            .onErrorReturn { false }
    }

    override fun disable() {
        // The flag is set before disconnecting so reconnectWhenForeground returns early if called
        // for this disconnect.
        disabled = true
        driver.disconnect()
    }

    override fun enable() {
        disabled = false
        // Reconnect errors are ignored.
        driver.reconnect().subscribe({}, {})
    }

    companion object {
        /**
         * Log lines carry the RxMqtt2 logger name.
         */
        @JvmField
        val LOG = LoggerFactory.getLogger(RxMqtt2::class.java)

        const val DEFAULT_BROKER = "tcp://stage-mqtt.example:1883"
    }
}
