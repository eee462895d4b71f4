package com.brabefen.luna.main.home

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.brabefen.luna.AppStart
import com.brabefen.luna.main.house.devices.AllDevicesActivity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.keychain.launchFromTheLauncher
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitFramesUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The home screen as the start opens it (flags only): the dashboard names the user's house; its "All devices" and "+". */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    @Test
    fun opensOnTheDashboardOfTheUsersHouse() {
        val house = House("house-1", "Beach house").apply { locksMap = mutableMapOf("lock-1" to Lock("lock-1")) }
        User.setCurrentUser(User("user-1").apply { addHouse(house) })
        val intent = HomeActivity.createIntent(ApplicationProvider.getApplicationContext(), Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        // The dashboard (not the empty-house screen) shows, for the user's house. The header's name
        // is set by an effect a frame later, which the test's main looper doesn't always run.
        assertTrue(AppStart.visibleText(activity.window.decorView).contains("All devices"))
        assertEquals(mapOf("house-1" to "Beach house"), activity.dashboardViewModel.uiState.value.houseIdNameMap)
    }

    private lateinit var home: HomeActivity

    @Test
    fun allDevicesOpensTheSelectedHousesDeviceListAndPlusTheAddDeviceFlow() {
        cloud.put("appfeatures/2025.3.0", """{"enableNewDashboard":true}""")
        val houses = cloud.signedInAccount("Beach house", "City flat").houses
        home = launchFromTheLauncher(HomeActivity::class.java)
        waitFramesUntil { texts().any { it in houses } }
        // The header names the selected one of the two houses.
        val selected = houses.keys.single { it in texts() }

        clickNear("All devices")
        val devices = shadowOf(home).nextStartedActivity
        assertEquals(AllDevicesActivity::class.java.name, devices.component!!.className)
        assertEquals(houses.getValue(selected), devices.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY))

        clickNear(selected, before = true)
        assertEquals(AddDeviceActivityReskinned::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    private fun texts(): List<String> =
        nodes(home.window.decorView).flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { text -> text.text } }

    /**
     * Clicks the first clickable node from the one showing [text] on (the node itself or the next one, e.g. the arrow
     * beside a label), or with [before] the last one before it (the header's "+" comes before the house's name).
     */
    private fun clickNear(text: String, before: Boolean = false) {
        val all = nodes(home.window.decorView)
        val at = all.indexOfLast { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } }
        val node = if (before) all.take(at).last { SemanticsActions.OnClick in it.config }
        else all.drop(at).first { SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
