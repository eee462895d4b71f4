package com.brabefen.luna.windowactuators.dashboard.view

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

    /** The next activity of [type] that [activity] started. */
    private fun started(activity: HouseActivity, type: Class<*>) =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == type.name }

    /** The window tab of [system] among the house's pages. */
    private fun windowTab(manager: FragmentManager, system: String): WindowActuatorFragment = manager.fragments.firstNotNullOf {
        (it as? WindowActuatorFragment)?.takeIf { tab -> tab.systemId == system } ?: runCatching { windowTab(it.childFragmentManager, system) }.getOrNull()
    }
}
