/*
 * Runs the house screen's alarm page under Robolectric against the cloud rule. Each test puts an
 * alarm hub, its area, a door contact and the user's credentials on the cloud first. Most tests
 * then save the house and hub locally, build HouseActivity and wait for the dashboard fragment to
 * show a chosen text. Taps go through Compose semantics nodes. Outcomes are read back from the
 * cloud's arm-state records. The live data properties are set in @Before and cleared in @After, so
 * they hold only while a test runs.
 */
package com.brabefen.luna.alarms.armDisarm

import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.DoorContactDto
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.dagger.DataStreamModule
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.PubNubServiceStandIn
import com.brabefen.luna.texts
import com.brabefen.luna.ui.main.house.DeviceManagerFragment
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.ui.settings.accessManagement.houseFromTheLauncher
import androidx.viewpager2.widget.ViewPager2
import com.brabefen.luna.waitUntil
import com.google.gson.Gson
import dagger.hilt.android.EntryPointAccessors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The alarm's page of the house screen: the hub stored with the house shows as its dashboard, loaded from the cloud
 * with the user's credentials on it, and "away" arms the user's areas. The keychain opens an alarm's house on this page.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDashboardFragmentTest {

    /**
     * Tests write JSON records to this rule by path and read them back the same way; its baseUrl()
     * is also posted to directly.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /** The live data service the page listens on (its settings point the app at the stand-in). */
    private val liveData = PubNubServiceStandIn(0)
    /**
     * The values are lambdas so that port() is read only in startLiveData, after liveData.start();
     * reading it while this field is built would come before the service runs.
     */
    private val settings = mapOf(
        DataStreamModule.PUBNUB_ORIGIN_PROPERTY to { "127.0.0.1:${liveData.port()}" },
        DataStreamModule.PUBNUB_PUBLISH_KEY_PROPERTY to { "pub-test" },
        DataStreamModule.PUBNUB_SUBSCRIBE_KEY_PROPERTY to { "sub-test" },
    )

    @Before
    fun startLiveData() {
        // Started first, so the origin property gets the port of the running service.
        liveData.start()
        settings.forEach { (key, value) -> System.setProperty(key, value()) }
    }

    @After
    fun stopLiveData() {
        // System properties are process-wide, so they are cleared before anything else can read
        // them; the service is stopped last.
        settings.keys.forEach(System::clearProperty)
        liveData.stop()
    }

    /**
     * Cloud paths in putAlarm and the tests are keyed by this hub's alarmId, even when a copy with
     * another house id is put.
     */
    private val hub = MockAlarmDevices.alarmHubDto
    private val alarmId = hub.alarmId

    /**
     * The house screen on the house holding [alarm] with [contact], and its alarm page once it shows [ready]; with
     * [lockFirst], the house also holds a lock (its first page) and is opened as the keychain opens an alarm's house.
     */
    private fun openDashboard(
        alarm: AlarmHubDto = hub,
        contact: DoorContactDto = MockAlarmDevices.doorContactDto,
        ready: Int = R.string.shield_default_arm_text,
        lockFirst: Boolean = false,
    ): AlarmDashboardFragment {
        // The cloud records go in before the activity is built, so the screen's first load finds
        // them.
        putAlarm(alarm, contact, "owner-a")
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // The hub also goes into the local database, and the house and current user are saved, all
        // before the intent is built.
        EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).alarmRepository()
            .saveAlarmToDatabase(hub.toAlarmHub())
        HouseData(House(hub.houseId, "Home")).save()
        User.setCurrentUser(User("owner-a"))
        val intent = HouseActivity.createIntent(app, hub.houseId)
        // With lockFirst the house gets a lock, which takes the first page, and the intent carries
        // the keychain's extra asking to land on the alarm dashboard instead.
        if (lockFirst) {
            LockData(Lock("lock-1").apply { name = "Front"; setHouseID(hub.houseId) }).save()
            intent.putExtra(KeychainActivity.ALARM_NAVIGATION, KeychainActivity.NAVIGATE_TO_ALARM_DASHBOARD)
        }

        // setup() takes the activity through create, start and resume.
        val house = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val devices = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as DeviceManagerFragment
        var page: Fragment? = null
        // page is assigned inside the predicate so the fragment found is kept once the wait ends;
        // only a dashboard whose view exists counts.
        waitUntil { page = devices.childFragmentManager.fragments.firstOrNull { it is AlarmDashboardFragment && it.view != null }; page != null }
        val dashboard = page as AlarmDashboardFragment
        // ready is the text that marks the page as loaded: the arm label by default, or the alarm
        // notice text when the hub is in alarm.
        waitUntil { texts(dashboard.requireView()).contains(house.getString(ready)) }
        return dashboard
    }

    /** Puts [alarm] with its area, [contact] and [userId]'s credentials on the cloud. */
    private fun putAlarm(alarm: AlarmHubDto, contact: DoorContactDto, userId: String) {
        // All four records sit under the one alarmId; banners get an empty message list.
        cloud.put("alarms/$alarmId", Gson().toJson(alarm))
        cloud.put("alarms/$alarmId/areas", Gson().toJson(listOf(MockAlarmDevices.mockSecurityArea)))
        cloud.put("alarms/$alarmId/devices", Gson().toJson(listOf(contact)))
        cloud.put("alarms/$alarmId/banners", """{"messages": []}""")
        // Credentials are POSTed straight to the cloud's URL, giving userId the superuser role
        // with always-on access; the response is closed unread.
        val credentials = """{"userID":"$userId","roles":["superuser"],"rules":{"accessType":"always"}}"""
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "alarms/$alarmId/credentials")
            .post(credentials.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /** From the launcher, a house whose alarm hub is on the cloud shows its alarm page after the first sync; the other house has none. */
    @Test
    fun fromTheLauncherAHouseWhoseAlarmIsOnTheCloudShowsItsAlarmPage() {
        // Two houses for the signed-in account; only Home's id receives the hub, so Cabin stays
        // without an alarm.
        val account = cloud.signedInAccount("Home", "Cabin")
        putAlarm(hub.copy(houseId = account.houses.getValue("Home")), MockAlarmDevices.doorContactDto, account.userId)
        val house = houseFromTheLauncher("Home")
        val devices = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as DeviceManagerFragment
        val pager = devices.requireView().findViewById<ViewPager2>(R.id.lock_view_pager)
        // The pager needs its second page before setCurrentItem(1, false) jumps there without
        // smooth scrolling.
        waitUntil { pager.adapter?.itemCount == 2 }
        pager.setCurrentItem(1, false)
        var page: Fragment? = null
        waitUntil { page = devices.childFragmentManager.fragments.firstOrNull { it is AlarmDashboardFragment && it.view != null }; page != null }
        val ready = house.getString(R.string.shield_default_arm_text)
        waitUntil { texts(page!!.requireView()).contains(ready) }
        assertTrue(texts(page!!.requireView()).contains(ready))
        val houses = EntryPointAccessors.fromApplication(house, DatabaseSyncUtility.SyncEntryPoint::class.java).houseRepository()
        // Reads both houses from the local database in this order: Home must hold one alarm after
        // the sync and Cabin none, hence listOf(1, 0).
        assertEquals(listOf(1, 0), listOf("Home", "Cabin").map { houses.houseFromDB(account.houses.getValue(it))!!.houseAlarms().size })
        house.finish()
    }

    @Test
    fun awayArmsTheUsersAreasOnTheCloud() {
        val dashboard = openDashboard()
        // Taps the ring drawn beside the arm label, not the label itself.
        tapArmingButton(dashboard.requireView(), dashboard.getString(R.string.shield_default_arm_text))
        // stepUntil rather than waitUntil, since the loading ring keeps the looper busy; done once
        // the FULL_ARM record names the area.
        stepUntil { cloud.get("alarms/$alarmId/armstate/FULL_ARM").contains(MockAlarmDevices.mockSecurityArea.areaId) }
        assertTrue(cloud.get("alarms/$alarmId/armstate/FULL_ARM").contains(MockAlarmDevices.mockSecurityArea.areaId))
        dashboard.requireActivity().finish()
    }

    @Test
    fun anAlarmsNoticeOpensTheOpenSensorsAndTheirDisarm() {
        val area = MockAlarmDevices.mockSecurityArea.areaId
        val contact = MockAlarmDevices.doorContactDto
        // The hub reports a burglary alarm in the area and the contact reports open, so the page
        // counts as ready once the COMMON_ALARM notice shows.
        val dashboard = openDashboard(
            hub.copy(alarmStatus = hub.alarmStatus!!.copy(areaAlarmState = listOf(AlarmHubDto.AreaAlarmState(area, true, "BURGLARY")))),
            contact.copy(status = contact.status!!.copy(contactOpen = true)),
            R.string.COMMON_ALARM,
        )
        // The notice is the clickable node with a child whose text is COMMON_ALARM;
        // getOrElseNullable gives null for nodes without text, and orEmpty turns that into no
        // match.
        val notice = nodes(dashboard.requireView()).first { it.config.contains(SemanticsActions.OnClick) &&
            it.children.any { c -> c.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { t -> t.text == dashboard.getString(R.string.COMMON_ALARM) } } }
        // Runs the node's click action directly instead of a pointer tap.
        notice.config[SemanticsActions.OnClick].action!!.invoke()
        val house = dashboard.requireActivity()
        var triggered: Fragment? = null
        // The triggered screen is looked up in the activity's own holder on each pass; it is ready
        // once its view lists the open contact's name.
        waitUntil { triggered = house.supportFragmentManager.findFragmentById(R.id.alarm_fragment_holder); triggered?.view != null && texts(triggered!!.requireView()).contains(contact.name) }
        assertTrue(texts(triggered!!.requireView()).contains(contact.name))
        // Disarm on that screen must write the area into the DISARM arm-state record.
        click(triggered!!.requireView(), house.getString(R.string.disarm_small))
        stepUntil { cloud.get("alarms/$alarmId/armstate/DISARM").contains(area) }
        assertTrue(cloud.get("alarms/$alarmId/armstate/DISARM").contains(area))
        house.finish()
    }

    @Test
    fun theKeychainOpensAnAlarmsHouseOnTheAlarmsPage() {
        // openDashboard already waited for the page's view and arm text; with the lock on the
        // first page, the alarm page must also reach resumed, not only have a view.
        val dashboard = openDashboard(lockFirst = true)
        waitUntil { dashboard.isResumed }
        assertTrue(dashboard.isResumed)
        dashboard.requireActivity().finish()
    }

    /** Waits for [done], stepping the looper a task at a time: the arming icons' loading ring never lets it idle. */
    private fun stepUntil(done: () -> Boolean) {
        // At most 3000 passes with a 2 ms sleep each, about 6 s of sleeping; done() is checked
        // only on every 20th pass, 150 checks in all. Running out returns silently, leaving the
        // assert that follows to fail.
        repeat(3000) {
            if (it % 20 == 0 && done()) return
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(2)
        }
    }

    /** Taps the arming button labelled [label]: its ring, the clickable drawn just before the label. */
    private fun tapArmingButton(root: View, label: String) {
        // Takes the first node whose text list holds label exactly.
        val text = nodes(root).first { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == label } }
        val siblings = text.parent!!.children
        // Of the siblings before the label, the last clickable one is the ring: siblings [ring,
        // label] give take(1) = [ring]. This throws if no clickable node comes before the label.
        val ring = siblings.take(siblings.indexOfFirst { it.id == text.id }).last { SemanticsActions.OnClick in it.config }
        ring.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
