/*
 * Drives the house screen under Robolectric. It saves houses and locks straight into the database,
 * or builds a user's whole house through HTTP calls to the cloud rule and then runs the app's own
 * sync. It opens HouseActivity through its intent builders and checks the title, the shared
 * HouseViewModel, the device pager and the settings tab's rows and bottom tabs. syncedHouse must
 * run before the two cloud tests open the screen. In the full house it fills bridgeIds, which the
 * settings test then reads.
 */
package com.brabefen.luna.ui.main.house

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.settings.bridgeV2.BridgeSettingActivity
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.activityFeed.ActivityFeedFragment
import com.brabefen.luna.ui.main.house.settings.SettingsTabFragment
import com.brabefen.luna.ui.settings.KeypadSettingsActivity
import com.brabefen.luna.ui.settings.LockSettingsActivity
import com.brabefen.luna.ui.settings.accessManagement.guestlist.view.GuestListFragment
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.busEvents.HouseTabExitEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.squareup.otto.Subscribe
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import dagger.hilt.android.lifecycle.withCreationCallback
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.ui.main.house.lock.LockFragment
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The house screen opens on the house the intent names, read from the database with its locks by
 * the view model it shares with its device pages.
 */
@RunWith(RobolectricTestRunner::class)
class HouseActivityTest {

    /**
     * The base URL of this rule is where send and syncedHouse post their JSON. The app's sync
     * later reads back what they posted.
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensTheStoredHouse() {
        // Each test brings the app to level 1 before it saves any data or opens a screen.
        Luna.getApp().initToLevel(1)
        HouseData(House("house-7", "Lake house")).save()
        LockData(Lock("lock-7").apply { name = "Gate"; setHouseID("house-7") }).save()
        // This lock belongs to another house, so the check below shows that the view model keeps
        // only the locks of the house it was opened on.
        LockData(Lock("lock-8").apply { name = "Shed"; setHouseID("house-8") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        // The title arrives only after the house is read, so the test waits for it before
        // asserting.
        waitUntil(250) { activity.title == "Lake house" }
        assertEquals("Lake house", activity.title)
        // The device pages ask for the activity's view model the same way.
        val shared = ViewModelProvider(
            activity.viewModelStore,
            activity.defaultViewModelProviderFactory,
            activity.defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create("house-7") },
        )[HouseViewModel::class.java]
        // The store already holds the activity's view model, so the provider returns that same
        // instance with its loaded house. Only lock-7 is expected, because lock-8 is in house-8.
        assertEquals(listOf("lock-7"), shared.getHouseLiveData().value?.data?.houseLocks()?.map { it.getID() })
    }

    /** The house opens on its device pages, the lock the intent names first. */
    @Test
    fun opensTheNamedLocksPageUnderTheDeviceTabs() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-d", "Barn")).save()
        LockData(Lock("lock-d1").apply { name = "Barn door"; setHouseID("house-d") }).save()
        LockData(Lock("lock-d2").apply { name = "Loft"; setHouseID("house-d") }).save()
        // The third argument names lock-d2 as the lock to show first, even though lock-d1 was
        // saved first.
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-d", "lock-d2")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        val deviceManager = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container)
        // Opening without a tab extra puts the device pages in the fragment container.
        assertTrue(deviceManager is DeviceManagerFragment)
        var lockPages = emptyList<LockFragment>()
        // The lock pages are created after setup returns, so the loop runs the main looper in 16
        // ms steps, sleeping 20 ms between them, for up to 250 rounds. It stops once both lock
        // pages exist.
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            lockPages = deviceManager!!.childFragmentManager.fragments.filterIsInstance<LockFragment>()
            if (lockPages.size == 2) break
            Thread.sleep(20)
        }
        // ViewPager2 resumes only the page on screen, so the resumed page is the one shown.
        val shown = lockPages.first { it.isResumed }
        // The lock id is read from the page's arguments under this literal key.
        assertEquals("lock-d2", shown.requireArguments().getString("com.brabefen.lock_extras_key"))
    }

    /** A Dot tapped while the house shows reaches the house's view model with the Dot's lock. */
    @Test
    fun aDotTappedWhileOpenIsHandedToTheLocksPage() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-t", "Cabin")).save()
        LockData(Lock("lock-t").apply { name = "Porch"; setHouseID("house-t") }).save()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The controller is kept so that a second intent can be delivered to the activity that is
        // already running.
        val controller = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntent(context, "house-t")).setup()
        // The Dot's id, serial number and time are arbitrary test values; only its equality with
        // the value read back matters.
        val dot = DotContent("dot-1", "SN1", Instant.ofEpochSecond(1_700_000_000))

        // newIntent hands the Dot intent to the running activity instead of starting a new one.
        controller.newIntent(HouseActivity.createIntentDot(context, "house-t", "lock-t", dot))

        val shared = ViewModelProvider(
            controller.get().viewModelStore,
            controller.get().defaultViewModelProviderFactory,
            controller.get().defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create("house-t") },
        )[HouseViewModel::class.java]
        // The view model holds the tap as a pair of the Dot and its lock id.
        assertEquals(dot to "lock-t", shared.dotTapLiveData().value)
    }

    /** Device pages made without a house, as newInstance allows, open with no pages. */
    @Test
    fun devicePagesWithoutAHouseOpen() {
        Luna.getApp().initToLevel(1)
        // The activity is built with no intent, so no house is named.
        val activity = Robolectric.buildActivity(HouseActivity::class.java).setup().get()
        // All three arguments are null, the case newInstance allows.
        val devices = DeviceManagerFragment.newInstance(null, null, null)
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, devices).commitNow()

        // Passing means the fragment's view was built in full with no house data behind it.
        assertTrue(devices.hasAFullyCreatedView())
    }

    /**
     * Every request carries the JSON as its body. The access token header is added only when a
     * token is given, so the bridge posts go without one.
     */
    private fun send(method: String, path: String, json: String, token: String? = null): okhttp3.Response {
        val request = Request.Builder().url(cloud.baseUrl() + path).method(method, json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute()
    }

    /**
     * The response is closed after reading. A missing key or an empty body throws and fails the
     * test.
     */
    private fun idOf(response: okhttp3.Response, key: String): String = response.use { JsonParser.parseString(it.body!!.string()).asJsonObject[key].asString }

    /** The rows (device cells) of the settings tab. */
    private fun deviceRows(view: View): List<View> = when {
        // A view with the device text id counts through its parent, the whole cell, and its own
        // children are not searched. Other view groups are searched child by child, and plain
        // views give nothing.
        view.id == R.id.device_settings_text -> listOf(view.parent as View)
        view is ViewGroup -> (0 until view.childCount).flatMap { deviceRows(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The bridges of the full house's locks, by lock. */
    private val bridgeIds = mutableMapOf<String, String>()

    /**
     * A new user's house on the cloud — two locks, a camera, and with [full] a keypad on the first lock, a bridge on each
     * lock and an alarm — synced into the signed-in app as the app syncs (the alarm fetched and stored by its repository);
     * gives the house's and the camera's ids.
     */
    private fun syncedHouse(full: Boolean): Pair<String, String> {
        // Creating the user returns the access token in a response header and the user's id in the
        // JSON body. Both are needed for the house and lock calls that follow.
        val (token, userId) = send("POST", "users", """{"email":"ruth@example.com","firstName":"Ruth","password":"pw"}""").use {
            it.header("x-access-token")!! to JsonParser.parseString(it.body!!.string()).asJsonObject["userId"].asString
        }
        // The house is posted with the new token, and its cloud id is read from the reply.
        val houseId = idOf(send("POST", "houses", """{"HouseName":"Home"}""", token), "HouseID")
        for ((lock, name) in listOf("L1" to "Front", "L2" to "Back")) {
            // Each lock is tied to the new house and lists the new user as superuser.
            send("POST", "locks", """{"LockID":"$lock","LockName":"$name","HouseID":"$houseId","SerialNumber":"S$lock",
                "users":{"$userId":{"UserType":"superuser"}}}""", token).close()
        }
        // The keypad is attached to the first lock only.
        if (full) send("POST", "keypads", """{"lockID":"L1","serialNumber":"K1"}""", token).close()
        // Each lock of the full house on a bridge of its own.
        if (full) for ((lock, model) in listOf("L1" to "CORONADO", "L2" to "CANCRI")) {
            // Each bridge names its lock. The cloud's bridge id is kept so it can be matched
            // against the id extra of the settings screen it opens.
            bridgeIds[lock] = idOf(send("POST", "bridges", """{"mfgBridgeID":"B$lock","lockID":"$lock","model":"$model"}"""), "bridgeID")
        }
        // The camera is posted as a doorbell in the house, and its doorbellID becomes the id this
        // method returns.
        val cameraId = idOf(send("POST", "doorbells", """{"serialNumber":"C5X1","name":"Yard","HouseID":"$houseId"}""", token), "doorbellID")
        // The token is stored in the app's config before the app is initialised and synced, so the
        // sync runs as this user.
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The sync's result is observed through a test observer that is set up before the service
        // is run.
        val sync = DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables()).test()
        // The sync runs in DatabaseSyncService, which Robolectric does not run by itself. The test
        // takes the service intent that was just started and runs its start command by hand.
        Robolectric.buildService(DatabaseSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits up to 60 seconds and requires the sync to emit exactly one true.
        sync.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
        if (full) {
            // The alarm's JSON is taken from the mock hub, with its alarm id and house id
            // replaced, and stored on the cloud under the alarm's path.
            cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = houseId)))
            val alarms = EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).alarmRepository()
            // The alarm is fetched through the repository and then saved. The cast fails the test
            // if the fetch gives anything but a success.
            alarms.saveAlarmToDatabase((runBlocking { alarms.getAlarmHubDetails("A1", true) } as AuResult.Success).value)
        }
        return houseId to cameraId
    }

    /**
     * A signed-in user's house of two locks (one with a keypad, each on a bridge), a camera and an alarm on the cloud,
     * synced by the app and opened as the cloud video page's "Learn more" opens it: on its settings page, whose rows open each device's
     * settings screen; the tabs go to the activity feed, the guest list and back to the settings, telling the page left.
     */
    @Test
    fun theSettingsPageOpensEachDevicesSettingsAndTheTabsSwitchPages() {
        val (houseId, cameraId) = syncedHouse(full = true)
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // The task builder's last intent is the one that opens the house, the same intent the
        // cloud video page sends.
        val opener = LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(app, houseId).intents.last()
        val house = Robolectric.buildActivity(HouseActivity::class.java, opener).setup().get()
        val tabs = house.findViewById<BottomNavigationView>(R.id.house_tabs)
        // That intent selects the settings tab instead of the device pages.
        assertEquals(R.id.house_tab_settings, tabs.selectedItemId)
        val settings = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as SettingsTabFragment
        val doors = settings.requireView().findViewById<RecyclerView>(R.id.settings_tab_recycler)
        // Waits, running the main looper in 16 ms steps, until the settings list holds four items.
        waitUntil(step = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }) { doors.adapter?.itemCount == 4 }
        // Each door scrolled to, each of its devices tapped.
        val opened = (0 until doors.adapter!!.itemCount).flatMap { position ->
            doors.scrollToPosition(position)
            var door: View? = null
            waitUntil(step = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }) {
                door = doors.findViewHolderForAdapterPosition(position)?.itemView
                door?.let { deviceRows(it).isNotEmpty() } == true
            }
            // Each row is tapped, and nextStartedActivity takes the screen it started. Each
            // started screen is recorded with whichever of the lock, doorbell or bridge id extras
            // it carries. The alarm's settings screen carries none, so it is paired with null.
            deviceRows(door!!).map { row ->
                row.performClick()
                val started = shadowOf(house).nextStartedActivity
                started.component!!.className to (started.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)
                    ?: started.getStringExtra(CameraSettingsActivity.KEY_DOORBELL_ID) ?: started.getStringExtra(BridgeSettingActivity.EXTRA_BRIDGE_ID))
            }
        }
        // The checks compare sets, so the order of items and rows does not matter, and the seven
        // expected pairs must all appear with nothing more.
        assertEquals(
            setOf(
                LockSettingsActivity::class.java.name to "L1", KeypadSettingsActivity::class.java.name to "L1",
                LockSettingsActivity::class.java.name to "L2", CameraSettingsActivity::class.java.name to cameraId,
                BridgeSettingActivity::class.java.name to bridgeIds["L1"], BridgeSettingActivity::class.java.name to bridgeIds["L2"],
                AlarmDeviceSettingsActivity::class.java.name to null,
            ),
            opened.toSet(),
        )

        val left = mutableListOf<String>()
        // This object listens on the bus and records the page named in each tab exit event.
        val listener = object {
            @Subscribe
            fun onTabExit(event: HouseTabExitEvent) {
                left += event.destination
            }
        }
        LunaBus.getInstance().register(listener)
        val shown = listOf(R.id.house_tab_activity_feed, R.id.house_tab_guest_list, R.id.house_tab_settings).map { tab ->
            house.findViewById<View>(tab).performClick()
            ShadowLooper.idleMainLooper()
            house.supportFragmentManager.findFragmentById(R.id.house_fragment_container)!!.javaClass
        }
        // The listener is removed before the checks, so it is gone even when a check fails.
        LunaBus.getInstance().unregister(listener)
        assertEquals(listOf(ActivityFeedFragment::class.java, GuestListFragment::class.java, SettingsTabFragment::class.java), shown)
        // Each tab change posts one exit event, named by the simple class name of a page. The
        // names are expected in the same order as the pages shown above.
        assertEquals(listOf("ActivityFeedFragment", "GuestListFragment", "SettingsTabFragment"), left)
        // The activity is finished here so that it does not stay open once the test ends.
        house.finish()
    }

    /** A camera's geofence notice opens the house on its device pages at the camera's page. */
    @Test
    fun theDoorbellPageOpensTheDevicePagesOnTheCamera() {
        // A house without the keypad, bridges and alarm is enough for the camera page.
        val (houseId, _) = syncedHouse(full = false)
        val app = ApplicationProvider.getApplicationContext<Luna>()
        val opener = LunaIntents.clearActivityStackToHouseDoorbellTaskBuilder(app, houseId).intents.last()
        val house = Robolectric.buildActivity(HouseActivity::class.java, opener).setup().get()

        val devices = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as DeviceManagerFragment
        val pager = devices.requireView().findViewById<ViewPager2>(R.id.lock_view_pager)
        // Pages 0 and 1 are the two locks, so the camera's page is index 2. The pager reaches it
        // only after the data loads, hence the wait.
        waitUntil(step = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }) { pager.currentItem == 2 }
        assertEquals(2, pager.currentItem)
        // The bottom tabs must also show the device tab as selected.
        assertEquals(R.id.house_tab_devices, house.findViewById<BottomNavigationView>(R.id.house_tabs).selectedItemId)
        house.finish()
    }
}
