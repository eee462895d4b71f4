/*
 * Runs the multi-device window actuator setup view model through one full pass against the server
 * from CloudApiRule. First the test seeds that server over HTTP with a new account, two hub
 * systems, the devices S1 can register and the devices already on S1. Then it stores the access
 * token, starts the app to level 1 and builds a HouseActivity, so the view model can be made
 * through its Hilt factory for system "S1". Each view model call is followed by await, which pumps
 * the main looper until a real state arrives, so the calls must run in the order shown.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel.ViewState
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

/** Adding several devices: the system's hub searches, the devices found are counted by kind and those of the chosen kind registered. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorSetupMultiDeviceViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * One client and one JSON media type are shared by the sign-up call and every put.
     */
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    /**
     * Sends the token header only when a token is given, and closes the response without checking
     * its status, so a rejected seed shows up only as a wrong state later.
     */
    private fun put(path: String, body: String, token: String? = null) {
        val request = Request.Builder().url(server.baseUrl() + path).put(body.toRequestBody(json))
        token?.let { request.header("x-access-token", it) }
        http.newCall(request.build()).execute().close()
    }

    /**
     * Polls up to 300 times, sleeping 20 ms between polls. Success(Initialization) counts as still
     * waiting, and a Failure ends the test at once with its error.
     */
    private fun WindowActuatorSetupMultiDeviceViewModel.await(): ViewState {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            val state = viewState.value
            if (state is ViewModelResult.Success && state.value != ViewState.Initialization) return state.value
            if (state is ViewModelResult.Failure) throw AssertionError("failed: ${state.error}")
            Thread.sleep(20)
        }
        throw AssertionError("no answer: ${viewState.value}")
    }

    @Test
    fun theDevicesFoundAreCountedByKindAndTheChosenKindRegistered() {
        // The sign-up answer carries the account's token in the x-access-token header; the !!
        // fails the test if the header is absent.
        val token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"wa@example.com","firstName":"Wa","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        put("users/wasystems/mine", """[{"systemID":"S2","hubName":"Other","houseName":"Flat","hubStatus":"ONLINE"},
            {"systemID":"S1","hubName":"Hub","houseName":"Lake house","hubStatus":"ONLINE"}]""", token)
        // Two window actuators and one remote can be registered on S1, and this put sends no
        // token.
        put("wasystems/S1/registrabledevices", """{"devices":[{"deviceType":"window_actuator_wa","serialNumber":"WA-1"},
            {"deviceType":"window_actuator_wa","serialNumber":"WA-2"},{"deviceType":"window_actuator_remote","serialNumber":"R-1"}]}""")
        // WA-1 is already on S1 as actuator A1, yet the expected count below still includes it.
        put("wasystems/S1/devices", """{"hubs":[],"actuators":[{"actuatorID":"A1","systemID":"S1","serialNumber":"WA-1"}],"remotes":[]}""")
        // The token is stored in the config before initToLevel(1) runs.
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-1")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val extras = activity.defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupMultiDeviceViewModelFactory> { it.create("S1") }
        val viewModel = ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WindowActuatorSetupMultiDeviceViewModel::class.java]

        viewModel.checkingForHubs()
        // SelectionOneHub is expected even though the account lists two systems; the view model
        // was created for S1.
        assertEquals(ViewState.SelectionOneHub, viewModel.await())
        viewModel.prepareForDeviceCheck()
        assertEquals(ViewState.PrepareDeviceCheckDone, viewModel.await())
        viewModel.checkingForDevices()
        val actuators = DeviceDisplayInfo(AAEDeviceType.WINDOW_ACTUATOR_WA, 2)
        // Devices are grouped by type with a count each, in the order the registrable list gives
        // them: two WA serials, then one remote.
        assertEquals(ViewState.SelectionDeviceList(listOf(actuators, DeviceDisplayInfo(AAEDeviceType.WINDOW_ACTUATOR_REMOTE, 1))), viewModel.await())

        // The chosen kind is set on the property before registerDevice is called.
        viewModel.selectedMultiDeviceInfo = actuators
        viewModel.registerDevice()
        assertEquals(ViewState.SynchronizedDeviceDatabase, viewModel.await())
    }
}
