package com.brabefen.luna.cameras.livestream.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.cameras.livestream.ToggleButtonState
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.house.lock.LogCountDownTimeManager
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Opening a camera's stream as the call screen does: the stored camera names the screen and decides
 * the siren control; an unreachable or unknown camera shows why; hanging up ends the call.
 */
@RunWith(RobolectricTestRunner::class)
class CameraLiveStreamViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun viewModel(): CameraLiveStreamViewModel {
        val entry = Injector.initAppEntryPoint()
        val repository = DoorbellRepository(
            BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()),
            HouseRepository(HouseRepo(BrabeFen.restClient()))
        )
        repository.writeToDB(Doorbell(DoorbellDto(serialNumber = "D5D2", doorbellID = "D2", firmwareVersion = null, name = "Garden", houseID = "H1", pubsubChannel = "camera-D2")))
        return CameraLiveStreamViewModel(
            repository, LogCountDownTimeManager(), entry.doorbellStreamServices(), entry.deviceOnlineHelperFactory(), app
        )
    }

    @Test
    fun anUnreachableOutdoorCameraIsNamedOffersItsSirenAndHangsUp() {
        val vm = viewModel()
        // The cloud is away, so the camera can't be woken and no video session starts.
        cloud.stop()
        vm.startStream("D2", System.currentTimeMillis())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        assertEquals("Garden", vm.screenState.value.title)
        assertEquals(ToggleButtonState.OFF, vm.screenState.value.isSirenEnabled)
        assertEquals(LiveStreamState.Error("Camera did not wake up"), vm.liveStreamState.value)

        vm.endStream()
        assertEquals(LiveStreamState.Ended(shouldFinishActivity = true), vm.liveStreamState.value)
    }

    @Test
    fun anUnknownCameraShowsAnError() {
        val vm = viewModel()
        vm.startStream("missing", System.currentTimeMillis())
        assertEquals(LiveStreamState.Error("Unknown camera"), vm.liveStreamState.value)
    }
}
