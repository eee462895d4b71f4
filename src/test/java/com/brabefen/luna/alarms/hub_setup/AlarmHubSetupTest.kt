package com.brabefen.luna.alarms.hub_setup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.DeviceIntroFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.ConnectEthernetCableFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.SelectInternetConnectionTypeFragment
import com.brabefen.luna.click
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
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

/** The alarm hub's own setup, from its serial number's introduction: its place, its house, its internet connection. */
@RunWith(RobolectricTestRunner::class)
class AlarmHubSetupTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app get() = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun aHubBecomesTheChosenHousesAlarmAndIsDoneOnceItsCableBringsItOnline() {
        val (activity, page) = toTheConnectionChoice()
        val alarm = "alarms/" + activity.viewModel.currentHub.ID
        assertEquals(listOf(SERIAL, "H1"), JsonParser.parseString(cloud.get(alarm)).asJsonObject.let { a -> listOf("serialNumber", "houseID").map { a[it].asString } })
        click(page().requireView(), app.getString(R.string.networkConnectionTypeEthernet))
        waitUntil { page() is ConnectEthernetCableFragment }
        cloud.put(alarm, """{"status":{"connected":true}}""")
        click(page().requireView(), app.getString(R.string.i_have_connected))
        waitUntil { page() is HubSuccessfullySetupFragment }
        assertTrue(page() is HubSuccessfullySetupFragment)
    }

    /** A new account with the house Cabin (H1); the hub's setup opened as the add-device screen opens it, led to the choice of its connection. */
    private fun toTheConnectionChoice(): Pair<NewHubSetupActivity, () -> Fragment> {
        Luna.getApp().initToLevel(1)
        val account = JsonParser.parseString(post("users", """{"email":"ana@example.com","password":"secret1"}""", null)).asJsonObject
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(User(account["userId"].asString))
        post("houses", """{"HouseID":"H1","HouseName":"Cabin"}""", account["accessToken"].asString)
        cloud.put("devices/setup/$SERIAL", """{"exists": false}""")
        val activity = Robolectric.buildActivity(NewHubSetupActivity::class.java, NewHubSetupActivity.createIntent(app, SERIAL)).setup().get()
        val navHost = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        val page = { navHost.childFragmentManager.primaryNavigationFragment!! }
        waitUntil { page() is DeviceIntroFragment }
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is PositionAlarmHubFragment }
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is ChooseHouseForAlarmHubFragment && "Cabin" in texts(page().requireView()) }
        click(page().requireView(), "Continue")
        waitUntil { page() is SelectInternetConnectionTypeFragment && app.getString(R.string.networkConnectionTypeEthernet) in texts(page().requireView()) }
        return activity to page
    }

    private fun post(path: String, json: String, token: String?): String {
        val request = Request.Builder().url(cloud.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    private companion object {
        /** An alarm hub's serial number (its code "H1"). */
        const val SERIAL = "H1TEST0001"
    }
}
