package com.brabefen.luna.ui.setup.bridgeV2.reskinned

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.Error
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The reskinned bridge setup, started as the add-device flow starts it for a scanned bridge and a lock: the
 * bridge's resources are asked for before its installation steps show; resources that can't be had are an error
 * from which the setup can ask again.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeSetupReskinnedActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
    }

    /** The cloud's resources for bridges. */
    private fun bridgeResources() {
        val json = """{"publicName":"Bridge"}"""
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devices/resources")
            .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /** The setup's shared state, as the activity started for [serialNumber] and lock L1 holds it. */
    private fun start(serialNumber: String): BridgeSetupReskinnedViewModel {
        val intent = BridgeSetupReskinnedActivity.newIntent(ApplicationProvider.getApplicationContext(), serialNumber, null, "L1")
        val activity = Robolectric.buildActivity(BridgeSetupReskinnedActivity::class.java, intent).setup().get()
        return ViewModelProvider(activity)[BridgeSetupReskinnedViewModel::class.java]
    }

    private fun runUntilInitialized(viewModel: BridgeSetupReskinnedViewModel) {
        repeat(1500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (viewModel.viewState.value.initialized) return
            Thread.sleep(10)
        }
        throw AssertionError("the bridge's resources never came")
    }

    @Test
    fun aScannedBridgesSetupKnowsTheBridgeAndTheLockOnceItsResourcesCame() {
        bridgeResources()
        val viewModel = start("C6A1234567")
        runUntilInitialized(viewModel)

        val state = viewModel.viewState.value
        assertEquals(BridgeType.CORONADO1, state.bridgeType)
        assertEquals("L1", state.lockId)
        assertNull(state.error)
    }

    @Test
    fun resourcesThatCantBeHadCanBeAskedForAgain() {
        val viewModel = start("C6A7654321")
        runUntilInitialized(viewModel)
        assertEquals(Error.ServerError, viewModel.viewState.value.error)

        bridgeResources()
        viewModel.getDeviceResource()
        runUntilInitialized(viewModel)
        assertNull(viewModel.viewState.value.error)
    }
}
