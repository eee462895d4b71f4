/*
 * Wraps a Paho asynchronous MQTT client in RxJava types: connect, publish, getStatus and reconnect
 * return deferred Completable or Single values whose emitters are finished from Paho
 * action-listener callbacks. Subscriptions register the shared MessageListener for every topic,
 * which hands each arrived message to a single-thread executor that pushes it into messageSubject,
 * the stream behind observeMessages. Lost connections are reported to disconnectObserver from the
 * callback installed at construction, and disconnect and reconnect choose between graceful and
 * forced shutdown from the client's isConnected flag.
 */
package com.brabefen.luna.network.dataStream.mqtt

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.processors.BehaviorProcessor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MqttDriver(
    internal val pahoClient: MqttAsyncClient,
    internal val connectOptions: MqttConnectOptions,
    internal val disconnectObserver: (MqttDriver) -> Unit
) {

    companion object {
        /**
         * MQTT quality-of-service level 2, exactly-once delivery, used for every publish and every
         * subscribed topic.
         */
        const val QOS = 2

        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(MqttDriver::class.java)
        /**
         * Completes the emitter when Paho acknowledges the subscription and errors it with Paho's
         * exception otherwise; messages on these topics still reach the shared MessageListener
         * through subscribe.
         */
        private fun addChannelCallback(
            driver: MqttDriver,
            channels: List<String>,
            emitter: CompletableEmitter,
        ) {
            driver.subscribe(
                channels,
                object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken?) {
                        emitter.onComplete()
                    }

                    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                        emitter.onError(exception!!)
                    }
                }
            )
        }

        private fun connectWithEmitter(driver: MqttDriver, emitter: CompletableEmitter) {
            driver.pahoClient.connect(
                driver.connectOptions,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken?) {
                        emitter.onComplete()
                    }

                    override fun onFailure(token: IMqttToken?, exception: Throwable) {
                        emitter.onError(exception)
                    }
                }
            )
        }

        /**
         * Maps the ping outcome to a value rather than an error: success emits true and failure
         * emits false, so this listener never errors the Single.
         */
        private fun getStatusWithEmitter(driver: MqttDriver, emitter: SingleEmitter<Boolean>) {
            driver.pahoClient.checkPing(
                driver,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        LOG.debug("pinged broker successfully")
                        emitter.onSuccess(true)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        LOG.debug("pinging broker failed")
                        emitter.onSuccess(false)
                    }
                }
            )
        }

        /**
         * Sends the string's UTF-8 bytes with QoS 2 and the retained flag set, so the broker keeps
         * this payload as the topic's last message; the emitter completes only when Paho's
         * listener reports success.
         */
        private fun publishWithEmitter(driver: MqttDriver, channel: String, data: String, emitter: CompletableEmitter) {
            driver.pahoClient.publish(
                channel,
                data.toByteArray(),
                QOS,
                true,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken) {
                        LOG.debug("channel: {} \tID: {} \t publishing: {}", channel, token.messageId, data)
                        emitter.onComplete()
                    }

                    override fun onFailure(t: IMqttToken?, exception: Throwable) {
                        LOG.debug("channel: {} \t failed to publish: {}", channel, data)
                        emitter.onError(exception)
                    }
                }
            )
        }

        /**
         * Returns true only when the client was connected and has just been forcibly disconnected
         * with 2500 ms quiesce and disconnect timeouts; that flag picks the path in
         * reconnectOrConnect.
         */
        private fun disconnectIfConnected(driver: MqttDriver): Boolean {
            return when {
                driver.pahoClient.isConnected -> {
                    driver.pahoClient.disconnectForcibly(2500, 2500)
                    true
                }
                else -> false
            }
        }

        private fun reconnectOrConnect(driver: MqttDriver, forced: Boolean): CompletableSource {
            // True runs Paho's reconnect synchronously when subscribed; false falls back to a
            // fresh connect() Completable.
            return if (forced) Completable.fromAction { reconnectClient(driver) } else driver.connect()
        }

        private fun reconnectClient(driver: MqttDriver) {
            driver.pahoClient.reconnect()
        }
    }

    /**
     * BehaviorProcessor replays the most recent message to each new subscriber, so a late observer
     * of observeMessages immediately gets the last delivery.
     */
    internal val messageSubject: BehaviorProcessor<MqttMessage> = BehaviorProcessor.create()
    private val messageListener = MessageListener()

    init {
        pahoClient.setCallback(
            object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String) {
                    // The prefix completes the word, so the log reads Reconnected or Connected
                    // depending on the reconnect flag.
                    LOG.debug("{}onnected to {}", if (reconnect) "Rec" else "C", serverURI)
                }

                override fun connectionLost(cause: Throwable?) {
                    // @TODO: Validate this warning
                    LOG.warn("MQTT: warning: lost connectivity: ", cause)
                    // Hands this driver to the owner so it can react to the lost connection;
                    // nothing here retries.
                    disconnectObserver(this@MqttDriver)
                }

                override fun messageArrived(topic: String?, message: org.eclipse.paho.client.mqttv3.MqttMessage) {
                    /*
                     * Subscribed messages are handled by the per-subscription MessageListener
                     */
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                }
            }
        )
    }

    /**
     * Fire-and-forget subscription: the shared messageListener both receives the topics' messages
     * and logs the subscribe outcome, so callers get no completion signal.
     */
    fun addChannel(channels: List<String>) {
        subscribe(channels, messageListener)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    @RestrictTo(RestrictTo.Scope.TESTS)
    internal fun addChannelAsync(
        channels: List<String>
    ): Completable {
        return Completable.create { emitter -> addChannelCallback(this, channels, emitter) }
    }

    fun connect(): Completable {
        // Nothing connects until the Completable is subscribed, and each subscription starts a new
        // connect attempt with connectOptions.
        return Completable.create { emitter -> connectWithEmitter(this, emitter) }
    }

    fun disconnect() {
        // Attempts a graceful disconnect with a 10-second quiesce timeout; if Paho reports failure
        // while still connected, it falls back to a forced disconnect with 250 ms timeouts.
        try {
            pahoClient.disconnect(
                TimeUnit.SECONDS.toMillis(10),
                null,
                object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken?) {
                        LOG.debug("successfully disconnected")
                    }

                    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                        if (pahoClient.isConnected) {
                            pahoClient.disconnectForcibly(250L, 250L)
                        }
                    }
                }
            )
        } catch (e: MqttException) {
            // Exceptions thrown synchronously by disconnect are only logged, so callers never see
            // a disconnect failure.
            LOG.debug("Error swallowed during disconnection : {}", e)
        }
    }

    fun getStatus(): Single<Boolean> {
        return Single.create { emitter -> getStatusWithEmitter(this, emitter) }
    }

    fun observeMessages(): Flowable<MqttMessage> {
        return messageSubject
    }

    fun publish(channel: String, data: String): Completable {
        return Completable.create { emitter -> publishWithEmitter(this, channel, data, emitter) }
    }

    fun reconnect(): Completable {
        // The connected check runs at subscription time: a connected client is forced down and
        // Paho's reconnect is called, otherwise a normal connect runs; the log line is written
        // first either way.
        return Single.fromCallable { disconnectIfConnected(this) }
            .flatMapCompletable { forced -> reconnectOrConnect(this, forced) }
            .doOnSubscribe { LOG.debug("Beginning reconnection!") }
    }

    fun subscribe(channels: List<String>, callback: IMqttActionListener) {
        // An empty list succeeds immediately with a null token, so the callback must accept null.
        if (channels.isEmpty()) {
            LOG.warn("Skipping subscribe because no channels provided")
            callback.onSuccess(null)
            return
        }

        // Builds three parallel arrays of equal length that Paho reads index by index; for
        // example, ["a", "b"] gives topics [a, b], QoS [2, 2] and the shared messageListener
        // twice.
        val channelIterator = channels.iterator()
        val bareChannels = arrayOfNulls<String>(channels.size)
        val qosArray = IntArray(channels.size)
        val messageListeners = arrayOfNulls<IMqttMessageListener>(channels.size)
        var i = 0

        while (channelIterator.hasNext()) {
            val channel = channelIterator.next()
            bareChannels[i] = channel
            qosArray[i] = QOS
            // Messages always go to the shared messageListener whatever callback is passed; the
            // callback only sees the subscribe outcome.
            messageListeners[i] = messageListener
            i++
        }

        pahoClient.subscribe(bareChannels, qosArray, null, callback, messageListeners)
    }

    inner class MessageListener : IMqttActionListener, IMqttMessageListener {
        /**
         * One worker thread delivers messages in arrival order and keeps onNext calls on the
         * processor serial, as Reactive Streams requires, while freeing Paho's callback thread.
         */
        internal val subscribeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        private fun deliverMessage(driver: MqttDriver, topic: String, message: org.eclipse.paho.client.mqttv3.MqttMessage) {
            driver.messageSubject.onNext(MqttMessage(topic, message))
        }

        override fun messageArrived(topic: String, message: org.eclipse.paho.client.mqttv3.MqttMessage) {
            subscribeExecutor.submit { deliverMessage(this@MqttDriver, topic, message) }
        }

        override fun onSuccess(token: IMqttToken?) {
            LOG.debug("subscribed to topics: {}", token?.topics as Any?)
        }

        override fun onFailure(token: IMqttToken?, exception: Throwable?) {
            LOG.error(
                "Error subscribing to topics {}", token?.topics as Any?,
                exception
            )
        }
    }
}
