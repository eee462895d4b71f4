package com.brabefen.luna.windowactuators.dashboard.view

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitFramesUntil
import com.google.gson.JsonParser
import dagger.hilt.android.EntryPointAccessors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The window tab of a house, as the house's device pages open it for a window system, lists the system's actuators. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun theTabListsTheSystemsActuators() {
        server.put("wasystems/S1", """{"systemID":"S1","houseID":"house-7","users":{"user-1":{"UserID":"user-1","UserType":"superuser"}}}""")
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","online":true}],"remotes":[],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},{"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]}""")
        server.put("wasystems/S1/groups", "[]")
        server.put("wasystems/S1/locks", "[]")
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = WindowActuatorFragment.newInstance("S1", "house-7")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // The tab loads its list as it resumes, on the IO dispatcher; the main looper is not idled
        // here, as the loading page's spinner would keep it drawing frames.
        val viewModel = ViewModelProvider(fragment)[WindowActuatorDashboardViewModel::class.java]
        var state = viewModel.viewState.value
        for (i in 0 until 300) {
            state = viewModel.viewState.value
            if ((state as? ViewModelResult.Success)?.value is ViewState.DashBoardListAndOfflineAndObstructedData) break
            Thread.sleep(20)
        }
        val list = ((state as ViewModelResult.Success).value as ViewState.DashBoardListAndOfflineAndObstructedData).list
        assertEquals(listOf("Kitchen", "Attic"), list.actuatorList.map { it.actuatorName })
    }

    /** The answer's session token (when it gives one) and body. */
    private fun post(path: String, json: String, token: String? = null): Pair<String?, com.google.gson.JsonObject> {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute()
            .use { it.header("x-access-token") to JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * A signed-in owner of a house with two window actuator systems (the first with two actuators, Kitchen and Attic,
     * closed and online), synced as the app syncs after sign-in, and the house opened as the home screen opens it.
     */
    private fun syncedHouseWithWindows(): Pair<HouseActivity, String> {
        val (token, user) = post("users", """{"email":"gil@example.com","firstName":"Gil","password":"pw"}""")
        val userId = user.get("userId").asString
        val houseId = post("houses", """{"HouseName":"Loft"}""", token).second.get("HouseID").asString
        for (system in listOf("S1", "S2")) {
            server.put("wasystems/$system", """{"systemID":"$system","houseID":"$houseId","name":"Windows $system",
                "users":{"$userId":{"UserID":"$userId","UserType":"superuser"}}}""")
            server.put("wasystems/$system/groups", "[]")
            server.put("wasystems/$system/locks", "[]")
        }
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","online":true}],"remotes":[],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},{"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]}""")
        server.put("wasystems/S2/devices", """{"hubs":[{"hubID":"H2","systemID":"S2","online":true}],"remotes":[],"actuators":[]}""")
        for ((id, name) in listOf("A1" to "Kitchen", "A2" to "Attic")) {
            server.put("wasystems/S1/actuators/$id", """{"actuatorName":"$name","currentState":"closed","isOnline":true,
                "operations":["open","close","half","vent"]}""")
        }
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val sync = DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables()).test()
        Robolectric.buildService(DatabaseSyncService::class.java, shadowOf(app).nextStartedService!!).create().startCommand(0, 1)
        sync.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
        return Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntent(app, houseId)).setup().get() to houseId
    }

    private fun windowTabs(manager: FragmentManager): List<WindowActuatorFragment> =
        manager.fragments.flatMap { f: Fragment -> listOfNotNull(f as? WindowActuatorFragment) + windowTabs(f.childFragmentManager) }

    @Test
    fun theSyncedHouseShowsItsWindowTab() {
        val (activity, houseId) = syncedHouseWithWindows()
        val systems = EntryPointAccessors.fromApplication(Luna.getApp(), DatabaseSyncUtility.SyncEntryPoint::class.java)
            .windowActuatorSystemRepository()
        assertEquals(listOf("S1", "S2"), systems.getSystemListFromDbByHouseId(houseId).map { it.systemId }.sorted())
        waitFramesUntil(250) { windowTabs(activity.supportFragmentManager).isNotEmpty() }
        assertEquals("S1", windowTabs(activity.supportFragmentManager).first().requireArguments().getString("systemId"))
    }

    /** The tapped actuator's control panel names its state's options, and an option operates that actuator. */
    @Test
    fun anActuatorsOptionsAreLabelledAndOperateIt() {
        val (activity, _) = syncedHouseWithWindows()
        waitFramesUntil(300) { "Attic" in texts(activity) }
        click(activity, "Attic")
        val labels = listOf(R.string.window_actuator_dashboard_open, R.string.window_actuator_dashboard_closed,
            R.string.window_actuator_dashboard_half, R.string.window_actuator_dashboard_vent).map { activity.getString(it) }
        waitFramesUntil(300) { texts(activity).containsAll(labels) }
        assertTrue(texts(activity).containsAll(labels))

        click(activity, activity.getString(R.string.window_actuator_dashboard_vent))
        waitFramesUntil(300) { server.get("wasystems/S1/operations").contains("vent") }
        val operation = JsonParser.parseString(server.get("wasystems/S1/operations")).asJsonObject
        assertEquals("vent", operation.get("actionType").asString)
        assertEquals("A2", operation.getAsJsonArray("deviceIDs")[0].asString)
    }
}
