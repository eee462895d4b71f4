package com.brabefen.luna.ui.videostreaming

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A recorded clip of a video lock, opened as the activity feed opens it. No camera answers here
 * (the vendor video SDK stand-in reaches none).
 */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingPlayBackActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val saved = mutableListOf<LockData>()

    @After
    fun tearDown() = saved.forEach { it.delete() }

    private fun storeLock(id: String) {
        Luna.getApp().initToLevel(1)
        val lock = Lock(JsonParser.parseString("""{"LockID":"$id","LockName":"Front","HouseID":"H1"}""").asJsonObject)
        saved += LockData(lock).also { it.save() }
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
    fun aClipThatNeverStartsEndsOnTheErrorView() {
        storeLock("P1")
        val intent = VideoStreamingPlayBackActivity.getIntent(ApplicationProvider.getApplicationContext(), "P1", 0L, 90_000L)
        val activity = Robolectric.buildActivity(VideoStreamingPlayBackActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity)[VSPlayBackViewModel::class.java]

        idleUntil(25) { vm.uiState.value.isShowErrorView }
        assertEquals(VSPlayBackViewModel.VSPlayBackUiState(isLoading = false, isShowErrorView = true), vm.uiState.value)
    }

    /** The screen's view model with a repository of its own, so that the test can speak as the SDK's P2P callback. */
    private fun playBack(): Pair<VSPlayBackViewModel, XmVideoStreamingRepository> {
        storeLock("P2")
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val repository = XmVideoStreamingRepository(CoroutineScope(SupervisorJob() + Dispatchers.IO), Dispatchers.IO, wrapper)
        val vm = VSPlayBackViewModel(
            repository, Injector.appEntryPoint.lockRepository(), Dispatchers.IO,
            SavedStateHandle(mapOf("com.brabefen.lock_extras_key" to "P2", "vsStartTime" to 0L, "vsEndTime" to 90_000L)),
        )
        return vm to repository
    }

    @Test
    fun theDevicesPlayBackAnswersChooseTheView() {
        val (vm, repository) = playBack()
        val sdk = ConnectP2PCallback(IotPlay.START_PLAY_BACK, repository, "0", "90000")

        // The lock has no clip for the time asked.
        sdk.onDeviceMsgArrived("P2", JSONObject().put("type", 1001))
        idleUntil(5) { vm.uiState.value.isShowOutOfVideo }
        assertTrue(vm.uiState.value.isShowOutOfVideo)

        // A connected link whose play-back the SDK refuses shows the error view.
        sdk.xp2pEventNotify("P2", "", 1004)
        idleUntil(5) { vm.uiState.value.isShowErrorView }
        assertTrue(vm.uiState.value.isShowErrorView)

        // The end of the clip offers a replay.
        sdk.xp2pEventNotify("P2", "", 1008)
        idleUntil(5) { vm.uiState.value.isShowReplay }
        assertTrue(vm.uiState.value.isShowReplay)
    }

    @Test
    fun aTapPausesAPlayingClipAndResumesAPausedOne() {
        val (vm, _) = playBack()
        vm.clickVideo()
        assertTrue(vm.uiState.value.isLoading)

        vm.onVideoStatusChange(3)
        vm.clickVideo()
        assertTrue(vm.uiState.value.isShowPlayIcon)
        vm.clickVideo()
        assertEquals(false, vm.uiState.value.isShowPlayIcon)
        assertTrue(vm.uiState.value.isShowPauseIcon)
        vm.stopPlayBack()
    }
}
