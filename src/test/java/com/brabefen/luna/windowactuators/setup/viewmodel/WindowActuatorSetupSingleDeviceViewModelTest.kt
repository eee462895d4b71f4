/*
 * Checks the first step of single window actuator setup, the hub check, against the server from
 * CloudApiRule. viewModelWithHubs makes a new account, stores the given JSON as that account's hub
 * systems, sets the token, starts the app to level 1 and creates the view model through its Hilt
 * factory inside a HouseActivity. await then pumps the main looper until the view model reports a
 * state other than Initialization.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel.ViewState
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

/** Adding one window actuator starts with the user's hubs: none, one (taken at once) or several. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorSetupSingleDeviceViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * hubsJson is sent as-is to users/wasystems/mine, so each test decides how many hubs the
     * account has.
     */
    private fun viewModelWithHubs(hubsJson: String): WindowActuatorSetupSingleDeviceViewModel {
        val http = OkHttpClient()
        val json = "application/json".toMediaType()
        val token = http.newCall(Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"wa@example.com","firstName":"Wa","password":"pw"}""".toRequestBody(json)).build())
            .execute().use { it.header("x-access-token") }!!
        // The put response is closed without checking its status.
        http.newCall(Request.Builder().url(server.baseUrl() + "users/wasystems/mine").header("x-access-token", token)
            .put(hubsJson.toRequestBody(json)).build()).execute().close()
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-1")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        // The factory gets serial "WA-1" and the value of
        // UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.
        val extras = activity.defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupSingleDeviceViewModelFactory> {
            it.create("WA-1", UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.value)
        }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WindowActuatorSetupSingleDeviceViewModel::class.java]
    }

    /**
     * Up to 300 polls, 20 ms apart. Success(Initialization) means still waiting, and a Failure
     * fails the test with its error.
     */
    private fun WindowActuatorSetupSingleDeviceViewModel.await(): ViewState {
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
    fun theOnlyHubIsTakenAndItsHouseShown() {
        // Exactly one system is listed, so the hub check should settle on SelectionOneHub without
        // asking the user.
        val viewModel = viewModelWithHubs("""[{"systemID":"S1","hubName":"Hub","houseName":"Lake house","hubStatus":"ONLINE"}]""")
        viewModel.checkingForHubs()
        assertEquals(ViewState.SelectionOneHub, viewModel.await())

        // getSelectedHouseName is only valid after the hub check has chosen a hub; the expected
        // state carries that hub's houseName and systemID.
        viewModel.getSelectedHouseName()
        assertEquals(ViewState.SelectedHouseName("Lake house", "S1"), viewModel.await())
    }

    @Test
    fun withoutHubsTheHubSetupIsOffered() {
        // An empty array gives the account no hubs.
        val viewModel = viewModelWithHubs("[]")
        viewModel.checkingForHubs()
        assertEquals(ViewState.SelectionNoHub, viewModel.await())
    }
}
