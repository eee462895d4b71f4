/*
 * Tests the window-actuator dashboard view model against the cloud paths served by CloudApiRule.
 * Each test seeds the system, device, group, lock and account-settings records through
 * loadDashboard, then builds a HouseActivity for house-7 and takes the view model scoped to it. It
 * asks for system S1's dashboard and polls viewState until an answer arrives. Later tests work on
 * that same view model to open an actuator's panel, operate it or open its settings, and check the
 * result in the view state or in the operation record the server holds.
 */
package com.brabefen.luna.windowactuators.dashboard.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.pelnetro.design.composables.card.WindowControlState
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The window tab of the house screen loads the system's hub, actuators and groups from the cloud. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorDashboardViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * A JSON fragment spliced into the system record. It makes user-1, the user loadDashboard sets
     * as current, a superuser of S1.
     */
    private val owner = """"users":{"user-1":{"UserID":"user-1","UserType":"superuser"}}"""

    private lateinit var viewModel: WindowActuatorDashboardViewModel

    /**
     * Defaults to owner access and a single actuator, Kitchen, that reports offline.
     */
    private fun loadDashboard(
        hubOnline: Boolean,
        access: String = owner,
        actuators: String = """[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":false}]""",
    ): ViewModelResult<ViewState> {
        // All records are put before the app is initialised and the activity is built, so the
        // first load finds them.
        server.put("wasystems/S1", """{"systemID":"S1","houseID":"house-7",$access}""")
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","online":$hubOnline}],
            "actuators":$actuators,"remotes":[]}""")
        server.put("wasystems/S1/groups", "[]")
        server.put("wasystems/S1/locks", "[]")
        server.put("wasystems/S1/accountsettings", """{"otaUpdateIndicator":"on"}""")
        // Token, app level and current user are set before the activity is built.
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        // ViewModelProvider(activity) gives the instance stored in the activity's store, so a
        // later call in the same test reaches the same view model.
        viewModel = ViewModelProvider(activity)[WindowActuatorDashboardViewModel::class.java]

        viewModel.getWindowActuatorDashboardList("S1")
        // A Success counts only once it has moved past Initialization. Any Failure counts at once.
        val answered = { state: ViewModelResult<ViewState> -> state is ViewModelResult.Success && state.value != ViewState.Initialization || state is ViewModelResult.Failure }
        waitUntil { answered(viewModel.viewState.value) }
        // The state is checked again after the wait, so a wait that ends without an answer fails
        // with the last state in the message.
        return viewModel.viewState.value.takeIf(answered) ?: throw AssertionError("no dashboard: ${viewModel.viewState.value}")
    }

    @Test
    fun theOwnerSeesTheActuatorsAndWhichAreOffline() {
        // The hub is online and only Kitchen is offline, so one device is offline and its name is
        // reported alone. hasOtaUpdate follows the "on" indicator in the account settings.
        val state = (loadDashboard(hubOnline = true) as ViewModelResult.Success).value as ViewState.DashBoardListAndOfflineAndObstructedData
        assertTrue(state.isOwner)
        assertEquals(listOf("Kitchen"), state.list.actuatorList.map { it.actuatorName })
        assertEquals(false, state.isMultipleDevicesOffline)
        assertEquals("Kitchen", state.singleOfflineName)
        assertTrue(state.hasOtaUpdate)
    }

    @Test
    fun anOfflineHubShowsTheOfflinePage() {
        // The hub's online flag alone decides this case: the same actuators and access give the
        // offline page once the hub is down.
        assertTrue((loadDashboard(hubOnline = false) as ViewModelResult.Success).value is ViewState.DashBoardOffline)
    }

    @Test
    fun aGuestOutsideTheirScheduleIsToldWhenAccessStarts() {
        // A plain user whose only rule is temporary and starts long after the test runs, so the
        // user is outside the schedule when the dashboard loads.
        val guest = """"users":{"user-1":{"UserID":"user-1","UserType":"user","rules":["r1"]}},
            "rules":{"r1":{"scheduleType":"temporary","startTime":"2099-01-01T10:00:00Z","duration":3600000}}"""
        val failure = loadDashboard(hubOnline = true, access = guest) as ViewModelResult.Failure
        // The cast fails the test if the failure carries any other cause.
        val noAccess = failure.cause as WADashboardException.NoAccessException
        assertTrue(noAccess.nextRuleText.isNotEmpty())
    }

    /** A closed actuator's state (spelt as the cloud spells it) opens its panel with its options labelled; an option operates it. */
    @Test
    fun anActuatorsOptionsAreLabelledAndOperateIt() {
        // Both actuators get a detail record in the closed state, with the four operations in the
        // order open, close, half, vent.
        for ((id, name) in listOf("A1" to "Kitchen", "A2" to "Attic")) {
            server.put("wasystems/S1/actuators/$id", """{"actuatorName":"$name","currentState":"closed","isOnline":true,
                "operations":["open","close","half","vent"]}""")
        }
        loadDashboard(hubOnline = true, actuators = """[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},
            {"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]""")
        // Index 1 is the second entry of the list, Attic (A2), as the deviceIDs check below
        // confirms.
        viewModel.getActuatorDetail(AAEDeviceType.WINDOW_ACTUATOR_WA, 1)
        // Gives null until the view state is a Success holding WindowControlStateData.
        val panel = { ((viewModel.viewState.value as? ViewModelResult.Success)?.value as? ViewState.WindowControlStateData)?.state }
        waitUntil { panel() is WindowControlState.Default }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The labels follow the operations' order, with "close" shown as the closed label.
        val labels = listOf(R.string.window_actuator_dashboard_open, R.string.window_actuator_dashboard_closed,
            R.string.window_actuator_dashboard_half, R.string.window_actuator_dashboard_vent).map { app.getString(it) }
        assertEquals(labels, (panel() as WindowControlState.Default).items.map { it.label })

        // Position 3 of the operations list is vent.
        viewModel.operateWindowControl((panel() as WindowControlState.Default).selectedIndex, 3)
        // The wait reads the server's operation record rather than the view state.
        waitUntil { server.get("wasystems/S1/operations").contains("vent") }
        val operation = com.google.gson.JsonParser.parseString(server.get("wasystems/S1/operations")).asJsonObject
        assertEquals("vent", operation.get("actionType").asString)
        assertEquals("A2", operation.getAsJsonArray("deviceIDs")[0].asString)
    }

    /** The settings of the actuator whose panel is open are opened for that actuator. */
    @Test
    fun anActuatorsSettingsOpenForThatActuator() {
        server.put("wasystems/S1/actuators/A2", """{"actuatorName":"Attic","currentState":"closed","isOnline":true,
            "operations":["open","close","half","vent"]}""")
        loadDashboard(hubOnline = true, actuators = """[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},
            {"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]""")
        viewModel.getActuatorDetail(AAEDeviceType.WINDOW_ACTUATOR_WA, 1)
        waitUntil { ((viewModel.viewState.value as? ViewModelResult.Success)?.value as? ViewState.WindowControlStateData)?.state is WindowControlState.Default }

        viewModel.goSettings()
        // Read straight after goSettings with no wait, so the view model sets this state
        // synchronously. The id is A2, the actuator whose panel is open.
        assertEquals(ViewState.WindowActuatorAndDeviceIdData("A2"), (viewModel.viewState.value as ViewModelResult.Success).value)
    }
}
