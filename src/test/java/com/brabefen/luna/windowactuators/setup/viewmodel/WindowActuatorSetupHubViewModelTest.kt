/*
 * Tests WindowActuatorSetupHubViewModel, built on a HouseActivity for hub serial "HUB-SN-1". Each
 * test registers a fresh user over HTTP, and send then changes the server as that user. The tests
 * cover three things: finding the hub's access point in Wi-Fi scan results, choosing between
 * creating a house and continuing with the only one, and turning permission results into
 * navigation. Answers are awaited by polling viewState, except for the permission answers, which
 * are read at once.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import android.content.Context
import android.net.wifi.WifiManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.brabefen.luna.windowactuators.model.setup.HubScanException
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel.ViewState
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

/** The hub setup: finding the hub's access point, settling the house, the permission answer. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorSetupHubViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()
    /**
     * Set by hubSetup, so send may only be called after it.
     */
    private lateinit var token: String

    private fun send(method: String, path: String, body: String) {
        http.newCall(Request.Builder().url(server.baseUrl() + path).header("x-access-token", token)
            .method(method, body.toRequestBody(json)).build()).execute().close()
    }

    /**
     * Registers a user, sets the token, starts the activity and builds the view model. It passes
     * only the hub serial; the other two arguments are null.
     */
    private fun hubSetup(): WindowActuatorSetupHubViewModel {
        token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"hub@example.com","firstName":"Hub","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-1")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        // The activity's default extras are used as they are; no default arguments are added.
        val extras = activity.defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupHubViewModelFactory> {
            it.create("HUB-SN-1", null, null)
        }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WindowActuatorSetupHubViewModel::class.java]
    }

    private fun WindowActuatorSetupHubViewModel.await(): ViewModelResult<ViewState> {
        val answered = { state: ViewModelResult<ViewState> -> state is ViewModelResult.Success && state.value != ViewState.Initialization || state is ViewModelResult.Failure }
        waitUntil { answered(viewState.value) }
        // The state is checked again after waiting, and the test fails with it if it is still not
        // an answer.
        return viewState.value.takeIf(answered) ?: throw AssertionError("no answer: ${viewState.value}")
    }

    /**
     * Both are read anew on each use, so each one reflects the current Wi-Fi manager and its
     * shadow.
     */
    private val wifiManager get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val wifi get() = shadowOf(wifiManager)

    @Test
    fun theHubIsFoundByTheAccessPointTheServerNames() {
        val viewModel = hubSetup()
        // The server names WA-HUB-77 as this hub's access point; the scan must match that name.
        send("PUT", "devices/HUB-SN-1/publickey", """{"pubkey":"K1","ssid":"WA-HUB-77"}""")
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)
        // Only "Home" is visible, so no hub is expected to be found.
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("Home", "aa:bb:cc:00:00:01", "", -40, 2412)))
        viewModel.getAvailableHubList()
        assertEquals(HubScanException.NotHubFound, (viewModel.await() as ViewModelResult.Failure).cause)

        wifi.setScanResults(listOf(ShadowScanResult.newInstance("WA-HUB-77", "aa:bb:cc:00:00:02", "", -40, 2437)))
        viewModel.getAvailableHubList()
        assertEquals(ViewState.SingleHubData("WA-HUB-77"), (viewModel.await() as ViewModelResult.Success).value)

        // With Wi-Fi off, the scan is expected to fail with WiFiDisabled instead of reporting no
        // hub.
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(false)
        viewModel.getAvailableHubList()
        assertEquals(HubScanException.WiFiDisabled, (viewModel.await() as ViewModelResult.Failure).cause)
    }

    @Test
    fun withoutAHouseOneIsCreatedAndTheOnlyHouseIsTaken() {
        val viewModel = hubSetup()
        // A new user has no house, so setup is expected to send them to create one.
        viewModel.prepareNavigateToHouse()
        assertEquals(ViewState.NavigateToHouseCreate, (viewModel.await() as ViewModelResult.Success).value)

        send("POST", "houses", """{"HouseID":"house-9","HouseName":"Home"}""")
        // await accepts any Success other than Initialization, so a state still holding
        // NavigateToHouseCreate would end it at once. reset comes before asking again.
        viewModel.reset()
        viewModel.prepareNavigateToHouse()
        assertEquals(ViewState.ContinueWithHouse, (viewModel.await() as ViewModelResult.Success).value)
        // With house-9 as the only house, it is expected to become the selected one.
        assertEquals("house-9", viewModel.obtainSelectedHouseId())
    }

    @Test
    fun aRefusedPermissionSendsToTheSettingsAndAGrantedOneGoesOnTheWayAsked() {
        val viewModel = hubSetup()
        // The view model is told the setup is manual, which decides where a granted permission
        // leads.
        viewModel.setIsManualSetup(true)
        // The permission answer is handled synchronously, so viewState is read without waiting.
        viewModel.registerForActivityResult(mapOf(WindowActuatorSetupHubViewModel.PERMISSIONS[0] to true))
        assertEquals(ViewState.HasPermissionManual, (viewModel.viewState.value as ViewModelResult.Success).value)
        // A refused first permission is expected to send the user to the system settings.
        viewModel.registerForActivityResult(mapOf(WindowActuatorSetupHubViewModel.PERMISSIONS[0] to false))
        assertEquals(ViewState.OpenPermissionSetting, (viewModel.viewState.value as ViewModelResult.Success).value)
    }
}
