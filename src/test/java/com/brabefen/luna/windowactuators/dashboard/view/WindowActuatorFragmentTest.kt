package com.brabefen.luna.windowactuators.dashboard.view

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.texts
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.main.keychain.launchFromTheLauncher
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.waitFramesUntil
import com.google.android.material.tabs.TabLayout
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.dashboard.WindowActuatorAddDevicesActivity
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.group.NewWindowGroupActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupMultiDeviceActivity
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The window tab of a house, as the house's device pages open it for a window system, lists the system's actuators. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    @After
    fun tearDown() = ShadowChoreographer.setPaused(false)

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

    /**
     * A signed-in owner's house (a lock, and two window systems: the upper one with two actuators), synced by the
     * launcher and opened from the keychain's house row: the house shows a tab for each system, and the upper one's
     * tab lists its actuators; the upper tab's "more" menu adds a group of that system's actuators, and the lower
     * (empty) tab's add button an actuator to that system.
     */
    @Test
    fun theHouseOpenedFromTheKeychainShowsItsWindowTabsWhoseMenusAddAGroupAndAnActuatorToTheirSystem() {
        val account = server.signedInAccount("Loft")
        val houseId = account.houses.getValue("Loft")
        for ((system, name) in listOf("S1" to "Upstairs", "S2" to "Downstairs")) {
            server.put("wasystems/$system", """{"systemID":"$system","houseID":"$houseId","name":"$name",
                "users":{"${account.userId}":{"UserID":"${account.userId}","UserType":"superuser"}}}""")
            server.put("wasystems/$system/groups", "[]")
            server.put("wasystems/$system/locks", "[]")
        }
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","online":true}],"remotes":[],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},{"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]}""")
        server.put("wasystems/S2/devices", """{"hubs":[{"hubID":"H2","systemID":"S2","online":true}],"remotes":[],"actuators":[]}""")
        val keychain = launchFromTheLauncher(KeychainActivity::class.java)
        val list = keychain.findViewById<RecyclerView>(R.id.keychain_recycleview)
        waitFramesUntil { (0 until list.childCount).any { "Loft" in AppStart.visibleText(list.getChildAt(it)) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Loft" in AppStart.visibleText(it) }.performClick()

        // The window tab's loading spinner runs as it opens: frames are drawn only as the test steps the clock.
        ShadowChoreographer.setPaused(true)
        val house = Robolectric.buildActivity(HouseActivity::class.java, shadowOf(keychain).nextStartedActivity).setup().get()
        val tabs = house.findViewById<TabLayout>(R.id.lock_tabs)
        val names = { (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }
        waitFramesUntil { names().containsAll(listOf("Upstairs", "Downstairs")) }
        assertEquals(listOf("Front 0", "Upstairs", "Downstairs"), names())

        tabs.getTabAt(names().indexOf("Upstairs"))!!.select()
        waitFramesUntil { texts(house).containsAll(listOf("Kitchen", "Attic")) }
        assertTrue(texts(house).containsAll(listOf("Kitchen", "Attic")))

        // The owner's "more" icon, first on the tab, and the menu's group row: the new group's page lists this system's actuators.
        val upstairs = windowTab(house.supportFragmentManager, "S1")
        nodes(upstairs.requireView()).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        waitFramesUntil(tries = 50) { false }
        click(upstairs.requireView(), house.getString(R.string.container_dashboard_add_group))
        val group = Robolectric.buildActivity(NewWindowGroupActivity::class.java, started(house, NewWindowGroupActivity::class.java)).setup().get()
        waitFramesUntil { texts(group).containsAll(listOf("Kitchen", "Attic")) }
        assertTrue(texts(group).containsAll(listOf("Kitchen", "Attic")))

        // The empty lower tab's add button, and the menu's actuator row: the devices are added to that system.
        tabs.getTabAt(names().indexOf("Downstairs"))!!.select()
        val downstairs = { windowTab(house.supportFragmentManager, "S2") }
        val add = house.getString(R.string.general_menu_item_add_devices)
        waitFramesUntil { runCatching { add in texts(downstairs().requireView()) }.getOrDefault(false) }
        click(downstairs().requireView(), add)
        waitFramesUntil(tries = 50) { false }
        click(downstairs().requireView(), house.getString(R.string.container_dashboard_add_actuator))
        assertEquals("S2", started(house, WindowActuatorAddDevicesActivity::class.java).getStringExtra("wa_system_id"))
    }

    /**
     * Two houses of a signed-in owner, each with a window system whose hub has no devices yet (two actuators are near
     * the loft's hub, none near the cabin's): a house's window tab's "Add actuator" has that house's hub search; the
     * loft's two are registered on its system and its tab lists them, the cabin's setup shows the no-device page.
     */
    @Test
    fun addActuatorOnAHousesWindowTabHasThatHousesHubSearchAndRegistersTheActuatorsItFinds() {
        val account = server.signedInAccount("Loft", "Cabin")
        for ((system, house) in listOf("S1" to "Loft", "S2" to "Cabin")) {
            server.put("wasystems/$system", """{"systemID":"$system","houseID":"${account.houses.getValue(house)}","name":"$house hub",
                "users":{"${account.userId}":{"UserID":"${account.userId}","UserType":"superuser"}}}""")
            server.put("wasystems/$system/devices", """{"hubs":[{"hubID":"H$system","systemID":"$system","online":true}],"remotes":[],"actuators":[]}""")
            server.put("wasystems/$system/groups", "[]")
            server.put("wasystems/$system/locks", "[]")
        }
        server.put("wasystems/S1/registrabledevices", """{"devices":[{"deviceType":"window_actuator_wa","serialNumber":"WA-1"},
            {"deviceType":"window_actuator_wa","serialNumber":"WA-2"}]}""")
        server.put("devices/resources", """{"mainImageUrls":{"productImage":""}}""")
        val keychain = launchFromTheLauncher(KeychainActivity::class.java)

        // The actuators are offered once the loft's hub has searched; done registers both (frames stepped slowly, as
        // a phone's pages change more slowly than the stand-in answers), and the tab, back in front, lists them.
        val (loft, setup) = addActuator(keychain, "Loft", "S1")
        tap(setup, setup.getString(R.string.setup_step_4_window_actuators))
        click(setup, setup.getString(R.string.layline_start_general_done))
        val finished = setup.getString(R.string.registering_finished_screen_heading)
        waitFramesUntil(step = { Thread.sleep(40) }) { finished in texts(setup) }
        val devices = server.get("wasystems/S1/devices")
        assertTrue(devices, "\"WA-1\"" in devices && "\"WA-2\"" in devices)
        loft.pause().resume()
        waitFramesUntil { texts(loft.get()).containsAll(listOf("WA-1", "WA-2")) }
        assertTrue(texts(loft.get()).containsAll(listOf("WA-1", "WA-2")))

        // Back on the keychain (built again, as the setup's end clears the stack to it), the cabin's hub finds none.
        val (_, cabin) = addActuator(Robolectric.buildActivity(KeychainActivity::class.java, keychain.intent).setup().get(), "Cabin", "S2")
        val none = cabin.getString(R.string.error_title_no_devices_found)
        waitFramesUntil { none in texts(cabin) }
        assertTrue(none in texts(cabin))
    }

    /**
     * Opens [house] from the keychain's row, its window tab of [system] and the tab's "Add actuator", whose page opens
     * the multi-device setup; passes the setup's intro. Gives the house and the setup.
     */
    private fun addActuator(keychain: KeychainActivity, house: String, system: String): Pair<ActivityController<HouseActivity>, Activity> {
        val list = keychain.findViewById<RecyclerView>(R.id.keychain_recycleview)
        waitFramesUntil { (0 until list.childCount).any { house in AppStart.visibleText(list.getChildAt(it)) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { house in AppStart.visibleText(it) }.performClick()
        ShadowChoreographer.setPaused(true)
        val opened = Robolectric.buildActivity(HouseActivity::class.java, started(keychain, HouseActivity::class.java)).setup()
        val tabs = opened.get().findViewById<TabLayout>(R.id.lock_tabs)
        val windows = { (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.firstOrNull { it.text.toString() == "$house hub" } }
        waitFramesUntil { windows() != null }
        windows()!!.select()
        val tab = { windowTab(opened.get().supportFragmentManager, system).requireView() }
        val add = opened.get().getString(R.string.general_menu_item_add_devices)
        waitFramesUntil { runCatching { add in texts(tab()) }.getOrDefault(false) }
        click(tab(), add)
        waitFramesUntil(tries = 50) { false }
        click(tab(), opened.get().getString(R.string.container_dashboard_add_actuator))
        val adding = Robolectric.buildActivity(WindowActuatorAddDevicesActivity::class.java, started(opened.get(), WindowActuatorAddDevicesActivity::class.java)).setup().get()
        tap(adding, adding.getString(R.string.window_dashboard_empty_add_device_bt))
        val setup = Robolectric.buildActivity(WindowActuatorSetupMultiDeviceActivity::class.java, shadowOf(adding).nextStartedActivity).setup().get()
        tap(setup, setup.getString(R.string.common_button_text_continue))
        return opened to setup
    }

    /** Taps [text] on [activity]'s page once it shows. */
    private fun tap(activity: Activity, text: String) {
        waitFramesUntil { text in texts(activity) }
        click(activity, text)
    }

    /** The next activity of [type] that [activity] started. */
    private fun started(activity: Activity, type: Class<*>) =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == type.name }

    /** The window tab of [system] among the house's pages. */
    private fun windowTab(manager: FragmentManager, system: String): WindowActuatorFragment = manager.fragments.firstNotNullOf {
        (it as? WindowActuatorFragment)?.takeIf { tab -> tab.systemId == system } ?: runCatching { windowTab(it.childFragmentManager, system) }.getOrNull()
    }
}
