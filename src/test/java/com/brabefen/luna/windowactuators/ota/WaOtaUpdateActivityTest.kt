package com.brabefen.luna.windowactuators.ota

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.ota.OtaAvailableDevice
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel.ViewState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The firmware update screen of a window actuator system starts by asking the cloud what is pending. */
@RunWith(RobolectricTestRunner::class)
class WaOtaUpdateActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private fun openUpdateScreen(devicesJson: String, until: (ViewState) -> Boolean): ViewState {
        val request = Request.Builder().url(server.baseUrl() + "wasystems/S1/ota")
            .put("""{"devicesOTAStatus":$devicesJson}""".toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(request.build()).execute().close()
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val intent = WaOtaUpdateActivity.createIntent(ApplicationProvider.getApplicationContext(), "S1")
        val viewModel = Robolectric.buildActivity(WaOtaUpdateActivity::class.java, intent).setup().get().viewModel
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            val state = viewModel.viewState.value
            if (state is ViewModelResult.Success && until(state.value)) return state.value
            if (state is ViewModelResult.Failure) throw AssertionError("failed: ${state.error}")
            Thread.sleep(20)
        }
        throw AssertionError("no answer: ${viewModel.viewState.value}")
    }

    @Test
    fun pendingUpdatesAreListedByDevice() {
        val state = openUpdateScreen(
            """[{"deviceName":"Kitchen","chips":[{"status":"PENDING"}]},{"deviceName":"Hall","chips":[{"status":"SUCCESS"}]}]""",
        ) { it is ViewState.ObtainUpdateDeviceList }
        assertEquals(ViewState.ObtainUpdateDeviceList(listOf(OtaAvailableDevice("Kitchen"))), state)
    }

    @Test
    fun anUpdateUnderWayIsFollowedRatherThanListed() {
        val state = openUpdateScreen(
            """[{"deviceName":"Kitchen","chips":[{"status":"UPDATING"}]},{"deviceName":"Hall","chips":[{"status":"PENDING"}]}]""",
        ) { it is ViewState.GotoUpdating || it is ViewState.PrepareDeviceList || it is ViewState.ObtainUpdateDeviceList }
        assertTrue("$state", state is ViewState.GotoUpdating || state is ViewState.PrepareDeviceList)
    }
}
