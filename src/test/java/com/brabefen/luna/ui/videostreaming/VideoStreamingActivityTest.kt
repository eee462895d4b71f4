package com.brabefen.luna.ui.videostreaming

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.capability.VoiceChangerPitch
import com.brabefen.luna.model.capability.VoicePitch
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.model.capability.Message
import com.brabefen.luna.model.capability.QuickMessage
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.VideoLockStandIn
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.main.keychain.launchFromTheLauncher
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import com.google.gson.JsonParser
import com.xm.xm_mqtt.MqttConstants
import com.xm.xm_mqtt.XmMqttKeys
import com.xm.xm_mqtt.XmMqttManager
import com.xm.xm_mqtt.bean.XmExpands
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/**
 * The video lock's live screen, opened as the lock screen opens it. No camera answers here (the
 * vendor video SDK stand-in reaches none), so the stream ends on the error view.
 */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val saved = mutableListOf<LockData>()

    @After
    fun tearDown() = saved.forEach { it.delete() }

    /** Opens the screen for lock [id]; each test stores its lock's capabilities under its own id. */
    private fun open(id: String, capabilities: LockCapabilities = LockCapabilities(), serial: String = ""): VideoStreamViewModel {
        Luna.getApp().initToLevel(1)
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"$id","LockName":"Front","HouseID":"H1","remoteDevice":{"serialNumber":"$serial"}}""").asJsonObject)
        saved += LockData(lock).also { it.save() }
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()))
            .getLocal().saveDeviceCapabilities(id, capabilities)
        val intent = VideoStreamingActivity.getIntent(ApplicationProvider.getApplicationContext(), id)
        val activity = Robolectric.buildActivity(VideoStreamingActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity)[VideoStreamViewModel::class.java]
        idleUntil(10) { vm.uiState.value.lock != null }
        return vm
    }

    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            // Advancing the main looper's clock lets the screen's frames (and so its effects) run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun theLiveScreenLoadsTheLockAndEndsOnTheErrorViewWithoutACamera() {
        val vm = open("V1")
        assertEquals("Front", vm.uiState.value.lock?.name)
        assertEquals(4, vm.uiState.value.menuItems.size)

        idleUntil(25) { vm.uiState.value.isShowErrorView }
        assertTrue(vm.uiState.value.isShowErrorView)
        assertFalse(vm.uiState.value.isShowTryLoading)
        assertEquals(-1, vm.uiState.value.timeLiving)
    }

    @Test
    fun theMicrophoneStaysOffWhenTheVoiceChannelGivesNoAnswer() {
        val vm = open("V2")
        vm.clickMenuItem(MenuIndex.MENU_MIC_PHONE.index)
        idleUntil(5) { vm.uiState.value.operationError != null }

        assertEquals(ErrorType.OPERATION_ERROR, vm.uiState.value.operationError)
        assertFalse(vm.uiState.value.isTalking)
        assertFalse(vm.uiState.value.isLoadingDialog)
    }

    private fun pitches() = LockCapabilities().apply {
        voiceChangerPitch = listOf(
            VoiceChangerPitch("en-US", listOf(VoicePitch(0, "Off", "Off", ""), VoicePitch(5, "Robot", "Robot", ""))),
        )
    }

    @Test
    fun aLockWithoutQuickRepliesShowsAnOperationError() {
        val vm = open("V4")
        vm.clickMenuItem(MenuIndex.MENU_QUICK_REPLY.index)
        idleUntil(5) { vm.uiState.value.operationError != null }

        assertEquals(ErrorType.OPERATION_ERROR, vm.uiState.value.operationError)
        assertFalse(vm.uiState.value.isShowMenuPopup)
    }

    @Test
    fun aChosenPitchShowsAsTheVoiceChangerControl() {
        val vm = open("V5", pitches())
        // The screen calls this once the lock is loaded; called here so the case needs no frame of the screen.
        vm.initVideoStream()
        assertEquals(R_OFF, vm.uiState.value.menuItems[MenuIndex.MENU_VOICE_CHANGER.index].mName)

        vm.setVoiceChangerPitch(5)
        val item = vm.uiState.value.menuItems[MenuIndex.MENU_VOICE_CHANGER.index]
        assertEquals("Robot", item.mDisplayText)
        assertTrue(item.mIsOn)
    }

    @Test
    fun onlyPlayingVideoEndsTheLoadingAndStartsTheClock() {
        val vm = open("V6")
        vm.onVideoStatusChange(2)
        Thread.sleep(1500)
        assertEquals(-1, vm.uiState.value.timeLiving)

        vm.onVideoStatusChange(3)
        idleUntil(5) { vm.uiState.value.timeLiving >= 0 }
        assertFalse(vm.uiState.value.isShowTryLoading)
        assertFalse(vm.uiState.value.isShowLoadingView)
        assertTrue(vm.uiState.value.timeLiving >= 0)
        vm.stopLiveService()
    }

    /**
     * A quick reply on two video locks, each a stand-in on Debian's mosquitto (a TLS listener on loopback, as the
     * app's MQTT client speaks TLS) that the cloud stand-in gives out (luna.xm.broker) from its host lookup
     * (luna.xm.root): the reply reaches lock A only, which answers, and the screen shows it done.
     */
    @Test
    fun aQuickReplyReachesTheLockOnTheBrokerAndItsAnswerEndsTheReply() = onTwoVideoLocks { lockA, lockB ->
        val replies = LockCapabilities().apply {
        quickMessage = listOf(QuickMessage("en-US", listOf(Message(3, "Leave it at the door"), Message(4, "Coming"))))
        }
        // Start-up as before any screen (level 2) starts the video SDK, as the app does.
        Luna.getApp().initToLevel(2)
        val vm = open("V7", replies, serial = "XMA1")
        waitFramesUntil { vm.quickMessage != null }
        // The screen connects to the broker itself; the reply is picked once it is on, so that it goes out at once.
        waitFramesUntil { XmMqttManager.get().isConnected }
        vm.clickMenuItem(MenuIndex.MENU_QUICK_REPLY.index)
        waitFramesUntil { vm.uiState.value.isShowMenuPopup }
        // The video SDK gives the lock 10 s to answer, timed on the main looper's clock. The loading dialog's spinner asks
        // for a frame after each frame, and Robolectric's choreographer moves the clock on to each frame asked for: one idle
        // of the looper can run the clock on by tens of seconds, past that wait, while the answer is still on its way over
        // the broker. With the choreographer paused the clock stays put, and the looper runs until the screen has the answer.
        ShadowChoreographer.setPaused(true)
        try {
            // The user picks the first reply; the screen closes its loading dialog and the menu once the lock answered.
            vm.setQuickReply(vm.uiState.value.menuQuickReplyItems.first().replyId)
            waitUntil(tries = 500) { !vm.uiState.value.isLoadingDialog }
        } finally {
            ShadowChoreographer.setPaused(false)
        }

        assertEquals(null, vm.uiState.value.operationError)
        assertFalse(vm.uiState.value.isLoadingDialog)
        assertFalse(vm.uiState.value.isShowMenuPopup)
        assertEquals(listOf(3), lockA.playedQuickReplies())
        assertEquals(emptyList<Int>(), lockB.playedQuickReplies())
    }

    /**
     * From the launcher, two video locks on the broker (as above), each with its camera's P2P details on the cloud: the
     * first sync stores them with the locks, and a recorded clip's play-back of lock A (as the activity feed opens it)
     * sends its wake-up to lock A only.
     */
    @Test
    fun aClipsPlayBackSendsItsWakeUpToItsLockOnTheBroker() = onTwoVideoLocks { lockA, lockB ->
        val account = cloud.signedInAccount("Home", "Cabin")
        for ((lock, serial) in listOf("L0" to "XMA1", "L1" to "XMB2")) account.put("locks/$lock", """{"remoteDevice":{"serialNumber":"$serial"},
        "p2pInfo":{"info":{"productId":"p-$serial","p2pName":"n-$serial","p2pProduct":"pp","wakeKey":"k-$serial","p2pPassword":"pw"}}}""")
        launchFromTheLauncher(KeychainActivity::class.java)
        val intent = VideoStreamingPlayBackActivity.getIntent(ApplicationProvider.getApplicationContext(), "L0", 0L, 90_000L)
        Robolectric.buildActivity(VideoStreamingPlayBackActivity::class.java, intent).setup()

        idleUntil(15) { lockA.heardRequests().isNotEmpty() }
        assertTrue(lockA.heardRequests().toString(), lockA.heardRequests().any { "n-XMA1" in it.toString() })
        assertEquals(emptyList<Any>(), lockB.heardRequests())
    }

    /** A reboot sent to lock A on the broker (as above) reaches it as the reboot command. */
    @Test
    fun aRebootReachesItsLockOnTheBrokerAsTheRebootCommand() = onTwoVideoLocks { lockA, _ ->
        Luna.getApp().initToLevel(2)
        open("V8", serial = "XMA1")
        idleUntil(15) { com.xm.xm_mqtt.MqttClient.getInstance().isConnected }
        val heard = lockA.heardRequests().size
        XmMqttManager.get().sendRebootDevice(XmExpands().apply { sn = "XMA1" })
        idleUntil(10) { lockA.heardRequests().size > heard }

        assertEquals(XmMqttKeys.DeviceKeys.RebootValue, lockA.heardRequests().last().optString(MqttConstants.DeviceKeys.COMMAND))
    }

    /**
     * Runs [test] with two video locks (serials XMA1, XMB2), each a stand-in on a TLS mosquitto that the cloud stand-in
     * gives out (luna.xm.broker) from its host lookup (luna.xm.root).
     */
    private fun onTwoVideoLocks(test: (VideoLockStandIn, VideoLockStandIn) -> Unit) {
        val port = ServerSocket(0).use { it.localPort }
        val broker = tlsBroker(port)
        System.setProperty("luna.xm.root", cloud.baseUrl())
        System.setProperty("luna.xm.broker", "127.0.0.1:$port")
        val lockA = VideoLockStandIn("XMA1", "ssl://127.0.0.1:$port")
        val lockB = VideoLockStandIn("XMB2", "ssl://127.0.0.1:$port")
        try {
            test(lockA, lockB)
        } finally {
            lockA.close()
            lockB.close()
            listOf("luna.xm.root", "luna.xm.broker", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType").forEach(System::clearProperty)
            forgetDefaultTrust()
            broker.destroy()
        }
    }

    /** mosquitto with a TLS listener on [port], its certificate (made here for 127.0.0.1) trusted by this JVM. */
    private fun tlsBroker(port: Int): Process {
        val dir = Files.createTempDirectory("xm-broker").toFile()
        ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
            "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost", "-keyout", "key.pem", "-out", "cert.pem")
            .directory(dir).redirectErrorStream(true).start().waitFor()
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(File(dir, "cert.pem").inputStream()))
        }
        File(dir, "trust.p12").outputStream().use { trust.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        forgetDefaultTrust()
        File(dir, "broker.conf").writeText("listener $port 127.0.0.1\ncertfile ${dir}/cert.pem\nkeyfile ${dir}/key.pem\nallow_anonymous true\nuser ${System.getProperty("user.name")}\n")
        val mosquitto = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).exists() } ?: "mosquitto"
        val broker = ProcessBuilder(mosquitto, "-c", File(dir, "broker.conf").path).redirectErrorStream(true).start()
        waitUntil(250) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        return broker
    }

    /** The TLS provider keeps the platform's trust once read (JVM-wide); it reads the trust store setting again. */
    private fun forgetDefaultTrust() =
        Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager")
            .apply { isAccessible = true }.set(null, null)

    private companion object {
        val R_OFF = com.brabefen.luna.R.string.video_stream_voice_changer_off
    }
}
