package com.brabefen.luna.cameras.livestream

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.cameras.livestream.viewmodel.CameraLiveStreamViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The dashboard's intent opens a stored camera's call screen, and hanging up closes it. */
@RunWith(RobolectricTestRunner::class)
class CameraLiveStreamActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun opensTheCamerasCallAndHangsUp() {
        Injector.initAppEntryPoint()
        DoorbellRepository(
            BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()),
            HouseRepository(HouseRepo(BrabeFen.restClient()))
        ).writeToDB(Doorbell(DoorbellDto(serialNumber = "E1D1", doorbellID = "D1", firmwareVersion = null, name = "Porch", houseID = "H1", pubsubChannel = "camera-D1")))

        val intent = CameraLiveStreamActivity.createIntent(app, "D1", "H1", System.currentTimeMillis())
        val activity = Robolectric.buildActivity(CameraLiveStreamActivity::class.java, intent).setup().get()
        // Bounded: the connecting spinner animates for as long as the stream connects.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val viewModel = ViewModelProvider(activity)[CameraLiveStreamViewModel::class.java]

        assertEquals("Porch", viewModel.screenState.value.title)
        assertNotEquals(LiveStreamState.Error("Unknown camera"), viewModel.liveStreamState.value)

        viewModel.endStream()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownCameraShowsAnError() {
        Injector.initAppEntryPoint()
        val intent = CameraLiveStreamActivity.createIntent(app, "missing", "H1", System.currentTimeMillis())
        val activity = Robolectric.buildActivity(CameraLiveStreamActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[CameraLiveStreamViewModel::class.java]
        assertEquals(LiveStreamState.Error("Unknown camera"), viewModel.liveStreamState.value)
    }
}
