/*
 * Starts WindowActuatorSetupSingleDeviceActivity for a scanned actuator with serial "WA-9".
 * Beforehand it seeds the server over HTTP: one window system, S1 in "Lake house", and an empty
 * device list for S1. It checks that the hub check picks that only system, then reads the
 * operation the server records once the device is registered. The order matters: the hub must be
 * selected before registerDevice, which is expected to send to the selected system's operations.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel.ViewState
import com.google.gson.JsonParser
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

/** A scanned window actuator is added to the user's only hub under the serial number the scan gave and the name chosen. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorSetupSingleDeviceActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    @Test
    fun theScannedDeviceIsRegisteredOnTheOnlyHub() {
        // Registering answers with the user's access token in the x-access-token header.
        val token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"wa@example.com","firstName":"Wa","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        // The user has exactly one window system, S1, so no choice of hub is needed.
        http.newCall(Request.Builder().url(server.baseUrl() + "users/wasystems/mine").header("x-access-token", token)
            .put("""[{"systemID":"S1","hubName":"Hub","houseName":"Lake house","hubStatus":"ONLINE"}]""".toRequestBody(json)).build())
            .execute().close()
        // S1 starts with no hubs, remotes or actuators.
        http.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S1/devices")
            .put("""{"hubs":[],"remotes":[],"actuators":[]}""".toRequestBody(json)).build()).execute().close()
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)

        val intent = WindowActuatorSetupSingleDeviceActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "WA-9", UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.value
        )
        val viewModel = Robolectric.buildActivity(WindowActuatorSetupSingleDeviceActivity::class.java, intent).setup().get().viewModel
        // The hub check the first screen starts (asked again here, as a later redraw may not come): the only hub is taken.
        viewModel.checkingForHubs()
        // The state is kept as seen: a hub check's late answer may replace it afterwards.
        var selected: Any? = null
        waitUntil {
            // Asked on every poll, since a late hub check answer can overwrite the selected house
            // state.
            viewModel.getSelectedHouseName()
            selected = (viewModel.viewState.value as? ViewModelResult.Success)?.value
            selected is ViewState.SelectedHouseName
        }
        assertEquals(ViewState.SelectedHouseName("Lake house", "S1"), selected)

        // The chosen name is set on the view model before registering, which is expected to send
        // it along with the serial.
        viewModel.currentDeviceName = "Porch window"
        viewModel.registerDevice()
        var sent: String? = null
        waitUntil {
            // Polls S1's operations until the server answers successfully, which means an
            // operation was recorded.
            sent = http.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S1/operations").build()).execute()
                .use { if (it.isSuccessful) it.body!!.string() else null }
            sent != null
        }
        // The operation's data object is expected to carry the scanned serial and the chosen name.
        val data = JsonParser.parseString(sent!!).asJsonObject.getAsJsonObject("data")
        assertEquals(listOf("WA-9", "Porch window"), listOf(data["serialNumber"].asString, data["name"].asString))
    }
}
