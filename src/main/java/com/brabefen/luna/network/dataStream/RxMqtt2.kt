/*
 * Wraps an MQTT client behind the RxDataStream interface. It turns broker messages into
 * per-channel JsonObject streams and publishes JSON with an added origin and sequence number.
 * Setup runs on a dedicated HandlerThread as a chain of messages: fetch credentials, fetch
 * channels and derive the broker URL, build the MqttDriver, then mark the object READY and replay
 * any foreground or background request that arrived earlier. onForeground connects, subscribes to
 * every known channel and routes each incoming message to that channel's StreamHolder.
 * onBackground disconnects and drops that subscription.
 */
package com.brabefen.luna.network.dataStream

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.brabefen.luna.network.dataStream.mqtt.ArrayMapMemoryPersistence
import com.brabefen.luna.network.dataStream.mqtt.IDataStreamChannelRepo
import com.brabefen.luna.network.dataStream.mqtt.IMqttCredentialsRepo
import com.brabefen.luna.network.dataStream.mqtt.MqttCredentials
import com.brabefen.luna.network.dataStream.mqtt.MqttDriver
import com.brabefen.luna.network.dataStream.mqtt.MqttKeepAlive
import com.brabefen.luna.network.dataStream.mqtt.MqttMessage
import com.brabefen.luna.utils.rx.NetworkConnectivityObserver
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.functions.Functions
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.slf4j.LoggerFactory

class RxMqtt2(
    private val mGson: Gson,
    private val mConnectivityObserver: NetworkConnectivityObserver,
    private val mDataStreamChannelRepo: IDataStreamChannelRepo,
    private val mMqttCredentialsRepo: IMqttCredentialsRepo
) : RxDataStream {
    /**
     * Only the handler chain moves the state from NOT_READY to READY. FOREGROUND and BACKGROUND
     * come from the lifecycle calls, and DESTROYED comes from destroy().
     */
    enum class ConnectionState2 {
        NOT_READY, //  We should do nothing with this object
        READY, //  This object is initialized
        FOREGROUND,
        BACKGROUND,
        DESTROYED  //  The object has been destroyed.
    }
    companion object {
        private val log = LoggerFactory.getLogger(RxMqtt2::class.java)
        private const val SCHEME_MQTT = "mqtt"
        private const val SCHEME_MQTTS = "mqtts"
        private const val SCHEME_SSL = "ssl"
        private const val SCHEME_TCP = "tcp"
    }

    private var driver: MqttDriver? = null
    /**
     * Keyed by channel name. A holder is created on first use and kept, and the keys are the
     * channels subscribed to each time onForeground connects.
     */
    private val holders = hashMapOf<String, StreamHolder>()

    /**
     * Replaced on every onForeground, because a disposed CompositeDisposable immediately disposes
     * anything added to it afterwards.
     */
    private var disposables = CompositeDisposable()

    // Disabled determines whether or not the processing on this object will actually do anything
    private var disabled = false

    private var credentials: MqttCredentials? = null
    private var channels: List<DataStreamChannel>? = null
    private var brokerUrl: String? = null
    /**
     * Holds the last onForeground or onBackground request made while NOT_READY. It is replayed
     * once when setup finishes and then cleared.
     */
    private var pendingState: ConnectionState2? = null
    private var state: ConnectionState2 = ConnectionState2.NOT_READY

    // The thread must be started before its looper is handed to the handler
    private val handlerThread = HandlerThread("RxMqtt2")

    init {
        handlerThread.start()
    }

    /**
     * Kotlin runs initializers in declaration order, so the init block above has already started
     * the thread when its looper is read here.
     */
    private val handler = Handler(handlerThread.looper, CommandHandler())

    init {
        // Starts the setup chain. The constructor returns at once with state NOT_READY and driver
        // null, and every later setup step runs on handlerThread.
        handler.obtainMessage(MSG_GET_CREDENTIALS).sendToTarget()
    }

    @Synchronized
    fun destroy() {
        // quitSafely lets messages that are already due finish, but drops delayed retries still
        // queued.
        handlerThread.quitSafely()
        disposables.dispose()
        driver?.disconnect()
        driver = null
        state = ConnectionState2.DESTROYED
    }

    @Synchronized
    override fun disable() {
        // The state is left unchanged. While disabled, publishRx reports success without sending
        // and onForeground skips connecting.
        disabled = true
        driver?.disconnect()
    }

    @Synchronized
    override fun enable() {
        disabled = false
        // In the foreground, onForeground rebuilds the whole subscription. Otherwise only the
        // connection is restored, and its errors are swallowed.
        if (state == ConnectionState2.FOREGROUND) {
            onForeground()
        } else {
            driver?.reconnect()?.subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer())
        }
    }

    /**
     * The channel argument is not used. The result is true only if the driver's status arrives
     * within 10 seconds; a timeout, an error or a missing driver gives false.
     */
    override fun isChannelOnline(channel: DataStreamChannel): Single<Boolean> {
        return driver?.let {
            it.getStatus().timeout(10, TimeUnit.SECONDS)
                .map { true }
                .onErrorReturn { false }
        } ?: Single.just(false)
    }

    private fun Uri.normalizeUri(): Uri {
        return when (this.scheme) {
            SCHEME_MQTT -> withScheme(SCHEME_TCP)
            SCHEME_MQTTS -> withScheme(SCHEME_SSL)
            else -> this
        }
    }

    @Synchronized
    override fun onBackground() {
        when (state) {
            ConnectionState2.DESTROYED -> log.error("Object has been destroyed")
            ConnectionState2.NOT_READY -> {
                log.warn("State not ready.  Pending state is BACKGROUND")
                pendingState = ConnectionState2.BACKGROUND
            }
            else -> {
                log.info("onBackground called.  Setting state to BACKGROUND")
                state = ConnectionState2.BACKGROUND
            }
        }
        // This runs after any state branch, including NOT_READY, where a driver may already exist
        // before READY is reached. Disposing ends the message subscription until the next
        // onForeground.
        driver?.let {
            it.disconnect()
            disposables.dispose()
        }
    }

    @Synchronized
    override fun onForeground() {
        when (state) {
            ConnectionState2.DESTROYED -> log.error("Object has been destroyed")
            ConnectionState2.NOT_READY -> {
                log.warn("State not ready.  Pending state is FOREGROUND")
                pendingState = ConnectionState2.FOREGROUND
            }
            else -> {
                log.info("onForeground called.  Setting state to FOREGROUND")
                state = ConnectionState2.FOREGROUND
            }
        }
        // This is skipped when disabled or before a driver exists, but the state was still
        // recorded above, so enable() or the READY replay can connect later.
        driver?.takeIf { !disabled }?.let { driver ->
            disposables.dispose()
            val disposable = CompositeDisposable()
            disposables = disposable
            disposable += driver.connect()
                .andThen(Flowable.defer {
                    driver.addChannel(holders.keys.toList())
                    driver.observeMessages()
                })
                .subscribe(
                    { message ->
                        val holder = this.getOrCreateHolder(message.channel)
                        holder.processMessage(message)
                    },
                    { log.error("Error on a channel!", it) }
                )
        }
    }

    @SuppressLint("CheckResult")
    override fun publish(channel: DataStreamChannel, data: JsonObject) {
        // Fire-and-forget: any error, such as a missing driver, is swallowed.
        publishRx(channel, data).subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer())
    }

    override fun publishRx(channel: DataStreamChannel, data: JsonObject): Completable {
        if (disabled) {
            log.warn("Warning - client is force-disabled. Call enable()")
            // Callers see success even though nothing was sent.
            return Completable.complete()
        }
        return driver?.let { driver ->
            val channelName = channel.channel

            // Insert the origin and the sequence number
            data.addProperty("origin", "luna")
            data.addProperty("sequence_number", holders[channelName]?.getSequence())

            // Publish the data
            val json = data.toString()
            driver.publish(channelName, json)
        } ?: Completable.error(RuntimeException("driver is not ready to be published to"))
    }

    private fun Uri.withScheme(newScheme: String): Uri {
        return this.buildUpon()
            .scheme(newScheme)
            .build()
    }

    @Synchronized
    fun getOrCreateHolder(channel: String): StreamHolder {
        // Every subscriber to a channel shares the one holder returned here. Only a new name
        // triggers a subscription to that single channel, and only if a driver exists.
        var holder = holders[channel]
        if (holder == null) {
            holder = StreamHolder(mGson)
            holders[channel] = holder
            driver?.addChannel(listOf(channel))
            holders[channel] = holder
        }
        return holder
    }

    override fun getChannel(channel: DataStreamChannel): Flowable<JsonObject> {
        return getChannel(channel, false)
    }

    override fun getChannel(channel: DataStreamChannel, forceReconnect: Boolean): Flowable<JsonObject> {
        // With forceReconnect the stream first waits for a reconnect and fails if there is no
        // driver yet. The holder lookup runs at subscription time.
        return Single.just(forceReconnect)
            .flatMapCompletable {
                if (it) {
                    driver?.reconnect() ?: Completable.error(RuntimeException("Driver is not yet prepared"))
                } else {
                    Completable.complete()
                }
            }
            .andThen(
                Single.fromCallable {
                    this.getOrCreateHolder(channel.channel)
                }
            )
            .flatMapPublisher { it.stream }
    }

    class StreamHolder(val gson: Gson) {
        /**
         * A hot processor: subscribers only see messages that arrive after they subscribe, and
         * nothing is replayed.
         */
        val stream = PublishProcessor.create<JsonObject>()
        /**
         * Starts at 0 for each channel, and getAndIncrement keeps values unique across threads.
         */
        private val sequence: AtomicLong = AtomicLong(0)

        fun getSequence(): Long {
            return sequence.getAndIncrement()
        }

        fun processMessage(message: MqttMessage) {
            val json = gson.fromJson(message.payload, JsonObject::class.java)
            if (json.has("origin")) {
                // Echoes of this client's own messages are dropped unless their status is
                // "self-five". For example, origin luna with status ok is filtered out, while a
                // message without an origin passes.
                if ("luna" == json.get("origin").asString && json.get("status")?.asString != "self-five") {
                    log.debug(
                        "filtered message with origin:{} status:{}",
                        json.get("origin"),
                        json.get("status")
                    )
                    return
                }
            }
            log.debug("channel: {} received message: {}", message.channel, json)
            stream.onNext(json)
        }
    }

    inner class CommandHandler : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // Messages are handled one at a time on handlerThread, so the setup steps cannot
            // overlap.
            when (msg.what) {
                MSG_GET_CREDENTIALS -> {
                    try {
                        credentials = mMqttCredentialsRepo.getMqttCredentials()
                        log.info("Successfully retrieved credentials")
                        handler.obtainMessage(MSG_GET_CHANNELS).sendToTarget()
                    } catch (e: PubSubException) {
                        log.error("Failed to get Mqtt Credentials", e)
                        // A 403 ends the chain with no retry, so the state stays NOT_READY. Every
                        // other failure retries after 2500 ms.
                        if (e.code != 403) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_CREDENTIALS), 2500)
                        }
                    } catch (e: RuntimeException) {
                        log.error("Failed to get Mqtt Credentials, data is null")
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_CREDENTIALS), 2500)
                    } catch (e: Exception) {
                        log.error("Failed to get Mqtt Credentials", e)
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_CREDENTIALS), 2500)
                    }
                }
                MSG_GET_CHANNELS -> {
                    try {
                        channels = mDataStreamChannelRepo.getDataStreamChannels()
                        // The broker URL comes from the first channel's protocolURL, with a fixed
                        // default used when that is null or no channels come back.
                        val url = if (channels?.isNotEmpty() == true) {
                            Uri.parse(channels!![0].protocolURL ?: "mqtts://stage-mqtt.broker.example:8883")
                        } else {
                            Uri.parse("mqtts://stage-mqtt.broker.example:8883")
                        }
                        brokerUrl = url.normalizeUri().toString()
                        log.info("Channels loaded: " + channels?.size)
                        handler.obtainMessage(MSG_CREATE_MQTT_DRIVER).sendToTarget()
                    } catch (e: Exception) {
                        log.warn("Failed to get channels and the broker url")
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_CHANNELS), 2500)
                    }
                }
                MSG_CREATE_MQTT_DRIVER -> {
                    // Locked because the public methods read driver from other threads.
                    synchronized(this@RxMqtt2) {
                        driver?.disconnect()
                        val client = MqttAsyncClient(
                            brokerUrl,
                            MqttAsyncClient.generateClientId(),
                            ArrayMapMemoryPersistence(),
                            MqttKeepAlive()
                        )
                        val options = MqttConnectOptions()
                        // Automatic reconnect is off, so reconnection relies on the
                        // observeConnectivity callback. The keep-alive is in seconds.
                        options.isCleanSession = true
                        options.isAutomaticReconnect = false
                        options.keepAliveInterval = 30
                        // Without credentials, the client connects with no user name or password.
                        credentials?.let {
                            options.userName = it.username
                            options.password = it.password.toCharArray()
                        }
                        driver = MqttDriver(client, options, this@CommandHandler::observeConnectivity)
                    }
                    handler.obtainMessage(MSG_READY_FOR_BUSINESS).sendToTarget()
                }
                MSG_READY_FOR_BUSINESS -> {
                    synchronized(this@RxMqtt2) {
                        // onForeground and onBackground take the same monitor, which is reentrant,
                        // so the replay runs while the lock is still held.
                        state = ConnectionState2.READY
                        pendingState?.let {
                            when (it) {
                                ConnectionState2.FOREGROUND -> onForeground()
                                ConnectionState2.BACKGROUND -> onBackground()
                                else -> { }
                            }
                            pendingState = null
                        }
                    }
                    log.info("No more pending requests.  We can now go on with our lives.")
                }
                else -> return false
            }
            return true
        }

        private fun observeConnectivity(driver: MqttDriver) {
            // This acts only when the client is enabled and the app process is at least STARTED.
            // It waits for the first connected signal, then reapplies the current FOREGROUND or
            // BACKGROUND state so the subscription is rebuilt or torn down to match.
            if (!disabled && ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                mConnectivityObserver.observe()
                    .filter { it }
                    .firstElement()
                    .flatMapCompletable {
                        this@RxMqtt2.driver?.reconnect()
                        when (state) {
                            ConnectionState2.FOREGROUND -> this@RxMqtt2.onForeground()
                            ConnectionState2.BACKGROUND -> this@RxMqtt2.onBackground()
                            else -> { }
                        }
                        Completable.complete()
                    }
                    .subscribe({
                        log.debug("reconnected")
                    }, {
                        log.error("Error reconnecting", it)
                    })
            }
        }
    }
}
