/*
 * Starts WindowActuatorSetupHubActivity under Robolectric for hub serial HUB-SN-7. Before that,
 * each test registers a user over HTTP with OkHttp, takes the access token from the x-access-token
 * response header, and seeds the server as that user. One test checks that the hub scan finds the
 * access point name the server stored for the hub. The other drives the Compose screen through
 * semantics nodes and checks which dialog appears when going back.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Context
import android.net.wifi.WifiManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel.ViewState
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

/** The hub setup, opened for a scanned hub, looks for that hub's access point. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorSetupHubActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun theScannedHubsAccessPointIsFound() {
        val http = OkHttpClient()
        val json = "application/json".toMediaType()
        // Registering a user answers with the token in the x-access-token header; !! fails the
        // test if the header is missing.
        val token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"hub@example.com","firstName":"Hub","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        // Stores public key K7 and access point name WA-HUB-7 for hub HUB-SN-7.
        http.newCall(Request.Builder().url(server.baseUrl() + "devices/HUB-SN-7/publickey").header("x-access-token", token)
            .put("""{"pubkey":"K7","ssid":"WA-HUB-7"}""".toRequestBody(json)).build()).execute().close()
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val wifiManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)
        // The only visible network is WA-HUB-7, so the scan should settle on that single hub.
        shadowOf(wifiManager).setScanResults(listOf(ShadowScanResult.newInstance("WA-HUB-7", "aa:bb:cc:00:00:07", "", -40, 2437)))

        val intent = WindowActuatorSetupHubActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "HUB-SN-7", UniversalDeviceId.WINDOW_ACTUATOR_HUB.value
        )
        val activity = Robolectric.buildActivity(WindowActuatorSetupHubActivity::class.java, intent).setup().get()
        activity.viewModel.getAvailableHubList()
        // The state is captured inside waitUntil, so the value asserted is the one that met the
        // condition.
        var state = activity.viewModel.viewState.value
        waitUntil {
            state = activity.viewModel.viewState.value
            (state as? ViewModelResult.Success)?.value is ViewState.SingleHubData
        }
        assertEquals(ViewState.SingleHubData("WA-HUB-7"), (state as ViewModelResult.Success).value)
    }

    /** Back from the custom location page with a name typed asks whether to leave it (not the error page). */
    @Test
    fun backWithATypedLocationNameAsksWhetherToLeave() {
        val http = OkHttpClient()
        val json = "application/json".toMediaType()
        val token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"loc@example.com","firstName":"Loc","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        // Gives the user one house before the setup asks where the hub goes.
        http.newCall(Request.Builder().url(server.baseUrl() + "houses").header("x-access-token", token)
            .post("""{"HouseName":"Home"}""".toRequestBody(json)).build()).execute().close()
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val intent = WindowActuatorSetupHubActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "HUB-SN-7", UniversalDeviceId.WINDOW_ACTUATOR_HUB.value
        )
        val activity = Robolectric.buildActivity(WindowActuatorSetupHubActivity::class.java, intent).setup().get()
        // The custom location page is reached from the house step, via its create entry.
        activity.viewModel.prepareNavigateToHouse()
        val create = activity.getString(R.string.create_custom_location)
        waitUntil { create in texts(activity) }
        click(activity, create)
        // The text field is found as the first semantics node that accepts SetText.
        val field = { nodes(activity.window.decorView).firstOrNull { SemanticsActions.SetText in it.config } }
        waitUntil { field() != null }
        // Types "Porch" through the field's SetText action, as a user edit would.
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Porch"))
        activity.onBackPressedDispatcher.onBackPressed()
        // Dialogs open in windows of their own, so texts are gathered from every root view that
        // WindowManagerGlobal knows.
        val windows = WindowManagerGlobal.getInstance()
        val shown = { windows.viewRootNames.flatMap { texts(windows.getRootView(it)) } }
        val leave = activity.getString(R.string.smart_res_alert_dialog_title)
        waitUntil { leave in shown() }
        // The leave question must be shown, and the full-title error text must not be.
        assertEquals(listOf(true, false), listOf(leave in shown(), activity.getString(R.string.smart_res_alert_dialog_full_title) in shown()))
    }
}
