/*
 * Tests how camera status messages change the live stream's screen state. liveStreamViewModel
 * builds the view model on the app's cloud client and stream services, with locks read from an
 * empty in-memory database. Each message is fed to a new status collector around the same view
 * model. Advancing the main looper's clock drives the recording counter and siren progress.
 * Unknown states and messages without a status leave the state unchanged.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.cameras.livestream.ToggleButtonState
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.main.house.lock.LogCountDownTimeManager
import com.google.gson.JsonParser
import com.pelnetro.design.theme.Icons
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A live-stream view model joined to the app's cloud client, stream services and (empty) lock tables. */
internal fun liveStreamViewModel(): CameraLiveStreamViewModel {
    // The view model is built by hand from these parts, and the app entry point supplies the
    // stream services and the device-online helper factory.
    val app = ApplicationProvider.getApplicationContext<Application>()
    val entry = Injector.initAppEntryPoint()
    val api = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
    val repository = DoorbellRepository(api, HouseRepository(HouseRepo(BrabeFen.restClient())))
    // A fresh in-memory database, so the lock table starts empty on each call.
    val lockDao = Room.inMemoryDatabaseBuilder(app, LunaDatabase::class.java).build().lockDao()
    val locks = LockRepository(
        api, Dispatchers.IO, lockDao,
        BridgeRepository(api, Dispatchers.IO, BridgeCapabilitiesRepository(api)), LockCapabilitiesRepository(api)
    )
    return CameraLiveStreamViewModel(
        repository, LogCountDownTimeManager(), entry.doorbellStreamServices(), entry.deviceOnlineHelperFactory(), app, locks
    )
}

/** The camera's status messages drive the live stream's recording and siren controls. */
@RunWith(RobolectricTestRunner::class)
class DoorbellStatusCollectorTest {

    /**
     * Feeds one JSON message to a new collector; runBlocking waits until emit returns.
     */
    private fun CameraLiveStreamViewModel.status(json: String) = runBlocking {
        DoorbellStatusCollector(this@status).emit(JsonParser.parseString(json).asJsonObject)
    }

    @Test
    fun recordingCountsSecondsUntilItEnds() {
        val vm = liveStreamViewModel()
        vm.status("""{"status":"doorbell_recording_started"}""")
        // Moves the main looper's clock on by two seconds, which runs the recording timer twice.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        var shown = vm.screenState.value
        assertTrue(shown.isRecording)
        assertEquals(Icons.VIDEO_CAMERA, shown.recordVideoIcon)
        assertFalse(shown.isPlayPauseEnabled)
        // Two seconds of looper time gives a duration of 2.
        assertEquals(2, shown.recordingDuration)

        vm.status("""{"status":"doorbell_recording_ended"}""")
        // The clock is advanced again to show the timer no longer counts after the end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        shown = vm.screenState.value
        assertFalse(shown.isRecording)
        // The duration resets to 0 when recording ends, and play/pause is enabled again.
        assertEquals(0, shown.recordingDuration)
        assertTrue(shown.isPlayPauseEnabled)
    }

    @Test
    fun sirenAndSpotlightFollowTheirStatesAndOtherMessagesChangeNothing() {
        val vm = liveStreamViewModel()
        vm.status("""{"status":"doorbell_siren","state":"on"}""")
        vm.status("""{"status":"doorbell_spotlight","state":"on"}""")
        // After three seconds of looper time the siren progress reads 0.1.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(ToggleButtonState.ON, vm.screenState.value.isSirenEnabled)
        assertEquals(0.1f, vm.screenState.value.sirenProgress, 0.001f)
        assertTrue(vm.screenState.value.isSpotlightEnabled)

        // A snapshot to compare against. The state type is compared by equality here.
        val before = vm.screenState.value
        // "blinking" is not a state the spotlight follows, and a message without a status is not
        // handled, so neither changes the state.
        vm.status("""{"status":"doorbell_spotlight","state":"blinking"}""")
        vm.status("""{"event":"unrelated"}""")
        assertEquals(before, vm.screenState.value)

        vm.status("""{"status":"doorbell_siren","state":"off"}""")
        assertEquals(ToggleButtonState.OFF, vm.screenState.value.isSirenEnabled)
        // Turning the siren off also resets its progress to 0.
        assertEquals(0f, vm.screenState.value.sirenProgress)
    }
}
