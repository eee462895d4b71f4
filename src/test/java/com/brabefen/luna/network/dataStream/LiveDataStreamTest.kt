package com.brabefen.luna.network.dataStream

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.dagger.DataStreamModule
import com.brabefen.luna.ui.common.dashboard.HouseDataStreamChannel
import com.brabefen.luna.ui.startup.LandingPage
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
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
 * Live data over MQTT, with Debian's mosquitto broker on loopback as the broker (the setting points the app at it):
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
        val app = ApplicationProvider.getApplicationContext<Luna>()
        Robolectric.buildActivity(LandingPage::class.java).setup()
        val next = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
        val received = CopyOnWriteArrayList<JsonObject>()
        val channel = HouseDataStreamChannel("house-7", DataStreamChannel.Protocol.MQTT)
        var subscription: Disposable? = null

        val device = MqttClient("tcp://127.0.0.1:$port", "device-7", MemoryPersistence())
        device.connect()
        waitUntil(250) {
            // A channel asked for before the stream has connected fails; a caller asks again.
            if (subscription?.isDisposed != false) {
                subscription = app.dataStream.get().getChannel(channel).subscribe({ received += it }, {})
            }
            device.publish("house-7", MqttMessage("""{"origin":"luna","status":"echo"}""".toByteArray()))
            device.publish("house-7", MqttMessage("""{"status":"locked"}""".toByteArray()))
            received.isNotEmpty()
        }
        device.disconnect()

        assertEquals(listOf("locked"), received.map { it["status"].asString }.distinct())
    }
}
