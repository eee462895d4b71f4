package com.brabefen.luna.network.dataStream

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.dagger.DataStreamModule
import com.brabefen.luna.standin.PubNubServiceStandIn
import com.brabefen.luna.ui.common.dashboard.HouseDataStreamChannel
import com.brabefen.luna.ui.startup.LandingPage
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.disposables.Disposable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Live data over MQTT, with Debian's mosquitto broker on loopback as the broker (the setting points the app at it),
 * and over PubNub, with the PubNub service stand-in:
 * once a screen has started, the app's data stream is connected, and a device's message on a channel reaches the
 * channel's subscriber; the app's own messages on the channel are not handed back.
 */
@RunWith(RobolectricTestRunner::class)
class LiveDataStreamTest {

    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var broker: Process

    @Before
    fun startBroker() {
        val mosquitto = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).exists() } ?: "mosquitto"
        broker = ProcessBuilder(mosquitto, "-p", "$port").redirectErrorStream(true).start()
        waitUntil(250) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        System.setProperty(DataStreamModule.MQTT_BROKER_PROPERTY, "tcp://127.0.0.1:$port")
    }

    @After
    fun stopBroker() {
        System.clearProperty(DataStreamModule.MQTT_BROKER_PROPERTY)
        broker.destroy()
    }

    @Test
    fun aDevicesMessageReachesTheChannelOnceAScreenHasStarted() {
        val device = MqttClient("tcp://127.0.0.1:$port", "device-7", MemoryPersistence())
        device.connect()
        val received = receive(HouseDataStreamChannel("house-7", DataStreamChannel.Protocol.MQTT)) {
            device.publish("house-7", MqttMessage("""{"origin":"luna","status":"echo"}""".toByteArray()))
            device.publish("house-7", MqttMessage("""{"status":"locked"}""".toByteArray()))
        }
        device.disconnect()

        assertEquals(listOf("locked"), received)
    }

    /** An echo of the app's own message without a status is dropped, and the device's messages after it still arrive. */
    @Test
    fun anEchoWithoutAStatusLeavesTheChannelReceiving() {
        val device = MqttClient("tcp://127.0.0.1:$port", "device-9", MemoryPersistence())
        device.connect()
        val received = receive(HouseDataStreamChannel("house-9", DataStreamChannel.Protocol.MQTT)) {
            device.publish("house-9", MqttMessage("""{"origin":"luna"}""".toByteArray()))
            device.publish("house-9", MqttMessage("""{"status":"locked"}""".toByteArray()))
        }
        device.disconnect()

        assertEquals(listOf("locked"), received)
    }

    /** The same over PubNub, with the PubNub service stand-in on loopback (the origin setting points the app at it). */
    @Test
    fun overPubNubADevicesMessageReachesTheChannel() {
        val service = PubNubServiceStandIn(0).apply { start() }
        val settings = mapOf(
            DataStreamModule.PUBNUB_ORIGIN_PROPERTY to "127.0.0.1:${service.port()}",
            DataStreamModule.PUBNUB_PUBLISH_KEY_PROPERTY to "pub-test",
            DataStreamModule.PUBNUB_SUBSCRIBE_KEY_PROPERTY to "sub-test"
        )
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            val received = receive(HouseDataStreamChannel("house-8", DataStreamChannel.Protocol.PUBNUB)) {
                service.publish("house-8", JsonParser.parseString("""{"origin":"luna","status":"echo"}"""), "device-8")
                service.publish("house-8", JsonParser.parseString("""{"status":"unlocked"}"""), "device-8")
            }
            assertEquals(listOf("unlocked"), received)
        } finally {
            settings.keys.forEach(System::clearProperty)
            service.stop()
        }
    }

    /** Starts the app's first screens, subscribes to the channel and has the device publish until a message arrives. */
    private fun receive(channel: DataStreamChannel, publish: () -> Unit): List<String> {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        Robolectric.buildActivity(LandingPage::class.java).setup()
        val next = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
        val received = CopyOnWriteArrayList<JsonObject>()
        var subscription: Disposable? = null
        waitUntil(500) {
            // A channel asked for before the stream has connected fails; a caller asks again.
            if (subscription?.isDisposed != false) {
                subscription = app.dataStream.get().getChannel(channel).subscribe({ received += it }, {})
            }
            publish()
            received.isNotEmpty()
        }
        return received.map { it["status"].asString }.distinct()
    }
}
