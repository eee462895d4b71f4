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
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonParser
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
    private fun open(id: String, capabilities: LockCapabilities = LockCapabilities()): VideoStreamViewModel {
        Luna.getApp().initToLevel(1)
        val lock = Lock(JsonParser.parseString("""{"LockID":"$id","LockName":"Front","HouseID":"H1"}""").asJsonObject)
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

    private companion object {
        val R_OFF = com.brabefen.luna.R.string.video_stream_voice_changer_off
    }
}
