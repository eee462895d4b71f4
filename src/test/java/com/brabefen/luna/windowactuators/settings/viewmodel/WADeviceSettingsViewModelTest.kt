package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.GetWindowDevicesError
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel.ViewState
import dagger.hilt.android.lifecycle.withCreationCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The window system's device settings: its devices listed, and the hub's factory reset guarded by linked locks. */
@RunWith(RobolectricTestRunner::class)
class WADeviceSettingsViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    private fun put(path: String, json: String) {
        val request = Request.Builder().url(server.baseUrl() + path).put(json.toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(request.build()).execute().close()
    }

    private fun house(): HouseActivity {
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        return Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
    }

    private fun settingsOf(systemId: String): WADeviceSettingsViewModel {
        val activity = house()
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply {
            set(DEFAULT_ARGS_KEY, bundleOf("wa_system_id" to systemId, "wa_house_id" to "house-7"))
        }.withCreationCallback<WADeviceSettingsViewModelFactory> { it.create() }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WADeviceSettingsViewModel::class.java]
    }

    private fun WADeviceSettingsViewModel.await(): ViewModelResult<ViewState> {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            val state = viewState.value
            if (state is ViewModelResult.Success && state.value != ViewState.Initialization || state is ViewModelResult.Failure) return state
            Thread.sleep(20)
        }
        throw AssertionError("no answer: ${viewState.value}")
    }

    @Test
    fun theSystemsHubRemotesAndActuatorsAreListed() {
        put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","name":"Hub"}],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen"}],"remotes":[{"remoteID":"R1","systemID":"S1","name":"Hall remote"}]}""")
        val viewModel = settingsOf("S1")
        viewModel.getWindowActuatorInfo()
        val devices = (viewModel.await() as ViewModelResult.Success).value as ViewState.WindowActuatorDevices
        assertEquals("H1", devices.hubInfo?.hubId)
        assertEquals(listOf("Hall remote"), devices.remotesList.map { it.remoteName })
        assertEquals(listOf("Kitchen"), devices.devicesList.map { it.actuatorName })
        assertEquals(false, devices.shouldShowResetBanner)
    }

    @Test
    fun aRemotesPageShowsItsNameAndSerial() {
        put("wasystems/S1/remotes/R1", """{"name":"Hall remote","serialNumber":"RM-42"}""")
        val viewModel = ViewModelProvider(house())[WARemoteSettingsViewModel::class.java]
        viewModel.getWindowActuatorRemoteSettings("S1", "R1")
        var state = viewModel.viewState.value
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            state = viewModel.viewState.value
            if (state is ViewModelResult.Success && state.value is WARemoteSettingsViewModel.ViewState.RemoteSettingsData) break
            Thread.sleep(20)
        }
        val settings = ((state as ViewModelResult.Success).value as WARemoteSettingsViewModel.ViewState.RemoteSettingsData).remoteSettings
        assertEquals(listOf("Hall remote", "RM-42"), listOf(settings.remoteName, settings.serialNumber))
    }

    @Test
    fun theHubIsNotResetWhileALockIsLinkedToIt() {
        put("wasystems/S1/locks", """[{"serialNumber":"L123"}]""")
        val viewModel = settingsOf("S1")
        viewModel.checkFactoryReset("H1")
        assertEquals(ViewState.HasLinkedLock, (viewModel.await() as ViewModelResult.Success).value)
    }

    @Test
    fun devicesThatCannotBeFetchedShowTheNetworkError() {
        val viewModel = settingsOf("S1")
        server.stop()
        viewModel.getWindowActuatorInfo()
        assertEquals(GetWindowDevicesError.NetworkError, (viewModel.await() as ViewModelResult.Failure).cause)
    }
}
