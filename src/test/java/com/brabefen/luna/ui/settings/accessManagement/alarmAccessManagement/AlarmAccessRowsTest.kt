/*
 * Checks the alarm rows of a guest's access page under Robolectric, as the house's owner reaches
 * them from the guest list. openGuestsPage puts an account, house, lock, alarm A1 with its areas
 * and the guest's credential record on the CloudApiRule server. It stores the same hub and
 * credentials in the app's alarm repository, then opens the guest list and taps the guest. tap
 * finds a row by type, taps it and returns any activity intent it started. Most tests build
 * AlarmUserCredentialsManagementActivity from that intent, wait for its navigation host's primary
 * fragment, act through views or Compose semantics, and poll the server for the change.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeFragment
import com.brabefen.luna.alarms.devices.UnregisterKeyFobFragment
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.texts
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view.AlarmAccessLevelFragment
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view.AlarmAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.AccessControlFragmentV2
import com.brabefen.luna.ui.settings.accessManagement.AccessManagementActivity
import com.brabefen.luna.ui.settings.accessManagement.guestlist.view.GuestListFragment
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf

/**
 * The alarm rows of a guest's access page, as the house's owner reaches it from the guest list: the guest's alarm
 * access comes from their credentials on the house's alarm, and the code row opens the code page.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmAccessRowsTest {

    /**
     * JUnit builds a new test instance for every test, so each test runs against its own server.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Sends json with the given HTTP method, attaching the token header when one is given. The
     * users path yields the new account's token from the x-access-token header, and any other path
     * yields the body text; a new client is built for each call.
     */
    private fun send(method: String, path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(cloud.baseUrl() + path).method(method, json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** The guest's access page, opened from the house's guest list as the owner taps the guest. */
    private fun openGuestsPage(credentials: String, areas: String = "[]"): AccessControlFragmentV2 {
        val token = send("POST", "users", """{"email":"olga@example.com","firstName":"Olga","password":"pw"}""")
        send("POST", "houses", """{"HouseID":"house-a","HouseName":"Home"}""", token)
        // The lock has the owner as superuser and the guest as a plain user.
        send("POST", "locks", """{"LockID":"LA","LockName":"Front","HouseID":"house-a",
            "users":{"owner-a":{"FirstName":"Olga","UserType":"superuser"},"guest-a":{"FirstName":"Gus","UserType":"user"}}}""", token)
        // Alarm A1 belongs to house-a; its areas are the JSON array given, which is empty by
        // default.
        send("PUT", "alarms/A1", """{"houseID":"house-a"}""")
        send("PUT", "alarms/A1/areas", areas)
        // The guest's credential record has the user role, the given credentials and always
        // access. The body of the answer is kept and parsed below as a CredentialsResponse.
        val record = send("POST", "alarms/A1/credentials", """{"userID":"guest-a","roles":["user"],"credentials":$credentials,
            "rules":{"accessType":"always"}}""")
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // What the app stores: the lock, the house, its alarm hub, the guest's alarm credentials and the people.
        val hub = MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "house-a").toAlarmHub()
        val alarms = EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).alarmRepository()
        alarms.saveAlarmToDatabase(hub)
        // Saving credentials suspends, so runBlocking waits until they are stored before the page
        // opens.
        runBlocking { alarms.saveUserCredentialsToDatabase(Gson().fromJson(record, CredentialsResponse::class.java)) }
        LockData(Lock("LA").apply { name = "Front"; setHouseID("house-a") }).save()
        // The house is saved with the owner listed in its owners map.
        HouseData(House("house-a", "Home").apply { owners = mapOf("owner-a" to "Olga") }).save()
        User("guest-a").apply { firstName = "Gus" }.writeToDB()
        User.setCurrentUser(User("owner-a").apply { setLockAccess("LA", User.ACCESS_OWNER) })

        // This intent opens the house screen on its guest-list tab.
        val house = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntentToGuestList(app, "house-a")).setup().get()
        val guests = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as GuestListFragment
        val list = guests.requireView().findViewById<RecyclerView>(R.id.guest_list)
        // Two guest rows are expected; the tap below takes position 1 as the guest's row.
        waitFor { list.adapter?.itemCount?.takeIf { it == 2 } }
        layOut(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Robolectric only records the started intent, so the access activity is built from it
        // here.
        val access = Robolectric.buildActivity(AccessManagementActivity::class.java, shadowOf(house).nextStartedActivity).setup().get()
        return access.supportFragmentManager.findFragmentById(android.R.id.content) as AccessControlFragmentV2
    }

    /** Taps the page's row of [type] and gives what it started. */
    private fun tap(page: AccessControlFragmentV2, type: AccessControlModelType): Intent? {
        // Each call waits for the page's loaded state before it looks up the row.
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        val row = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == type }
        val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        layOut(list)
        // The row's index in the full userItemList is its adapter position.
        list.findViewHolderForAdapterPosition(state.userItemList.indexOf(row))!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The result is null when the tap replaced a fragment instead of starting an activity; the
        // access-level and schedule tests read the fragment instead.
        return shadowOf(page.requireActivity()).nextStartedActivity
    }

    @Test
    fun theGuestsCodeRowOpensTheCodePage() {
        val page = openGuestsPage("""[{"type":"pincode","pin":"1234"}]""")
        // The guest holds a PIN, so the code row opens the page that manages an existing code.
        val intent = tap(page, AccessControlModelType.TYPE_ALARM_CODE)!!
        val codePage = Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup().get()
        val navHost = codePage.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        val code = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? ManageUserAlarmCodeFragment }
        // The code page's args name the alarm as the device and the guest as the user.
        assertEquals(listOf("A1", "guest-a"), listOf(code.args.deviceId, code.args.userId))
    }

    @Test
    fun aGuestWithoutACodeIsGivenANewOne() {
        val page = openGuestsPage("[]")
        val intent = tap(page, AccessControlModelType.TYPE_ALARM_CODE)!!
        val codePage = Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup().get()
        val navHost = codePage.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        // With no credentials, the code row leads to the page for entering a new personal code.
        val newCode = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? DigitalPersonalCodeFragment }
        val field = waitFor { nodes(newCode.requireView()).firstOrNull { SemanticsActions.SetText in it.config } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("2468"))
        // The condition is never true, so this only steps the looper for five tries between typing
        // the code and pressing the button.
        waitUntil(tries = 5) { false }
        // The last clickable node on the page is the one pressed to save the code.
        nodes(newCode.requireView()).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { codePage.isFinishing }
        // The server's credentials for the guest must now hold the new PIN.
        assertTrue(cloud.get("alarms/A1/users/guest-a/credentials").contains("\"pin\":\"2468\""))
    }

    @Test
    fun theGuestsAreasRowPutsThemInAnArea() {
        val area = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        // A single mock area is put on the hub, and the page opens on the areas row.
        val intent = tap(openGuestsPage("[]", Gson().toJson(listOf(area))), AccessControlModelType.TYPE_ALARM_SECURITY_AREAS)!!
        val areasPage = Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup().get()
        val navHost = areasPage.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        val page = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? UserAreaAccessManagementFragment }
        // The area list has loaded once the area's name is among the page's texts.
        waitFor { texts(page.requireView()).takeIf { area.name in it } }
        // The area's radio comes first; the "no area" row's last.
        nodes(page.requireView()).first { it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.RadioButton }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The guest's credentials on the server must list that area under areaArm.
        waitFor { cloud.get("alarms/A1/users/guest-a/credentials").takeIf { it.contains("\"areaArm\":[\"${area.areaId}\"]") } }
    }

    /** The details page of the guest's key fob fob-1, opened from its row; [areas] are the hub's. */
    private fun openKeyFob(areas: String = "[]"): Pair<NavHostFragment, KeyFobDetailsFragment> {
        // The fob device is put on the server before the page opens, and the guest's credentials
        // reference it by keyFobID.
        cloud.put("alarms/A1/devices/fob-1", Gson().toJson(MockAlarmDevices.keyFobDto.copy(alarmId = "A1")))
        val intent = tap(openGuestsPage("""[{"type":"keyfob","keyFobID":"fob-1"}]""", areas), AccessControlModelType.TYPE_ALARM_KEY_FOB)!!
        val fobPage = Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup().get()
        val navHost = fobPage.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        val details = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? KeyFobDetailsFragment }
        // The details are ready once the text KF0001 appears among the page's texts.
        waitFor { texts(details.requireView()).takeIf { "KF0001" in it } }
        return navHost to details
    }

    @Test
    fun theGuestsKeyFobIsRemovedFromItsDetails() {
        val (navHost, details) = openKeyFob()
        // click taps the element showing the remove-device text, which moves navigation to the
        // unregister page.
        click(details.requireView(), details.getString(R.string.remove_device))
        val remove = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? UnregisterKeyFobFragment }
        waitFor { texts(remove.requireView()).takeIf { remove.getString(R.string.unregister_key_fob_title) in it } }
        // The last clickable node on the unregister page confirms the removal.
        nodes(remove.requireView()).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { remove.requireActivity().isFinishing }
        // After removal, no keyfob credential remains in the guest's record on the server.
        assertTrue(!cloud.get("alarms/A1/users/guest-a/credentials").contains("keyfob"))
    }

    @Test
    fun theGuestsKeyFobIsMovedToAnotherArea() {
        val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        // The hub has two areas: the mock area and a copy with id garage.
        val (navHost, details) = openKeyFob(Gson().toJson(listOf(home, home.copy(areaId = "garage", name = "Garage"))))
        click(details.requireView(), details.getString(R.string.assigned_areas))
        val areas = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? KeyFobSecurityAreaAccessFragment }
        waitFor { texts(areas.requireView()).takeIf { "Garage" in it } }
        // The second radio button is taken as the Garage area, since the areas are listed in the
        // order they were put on the server.
        nodes(areas.requireView()).filter { it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.RadioButton }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The server's fob record must end with garage as its only area id.
        waitFor { cloud.get("alarms/A1/devices/fob-1").takeIf { it.contains("\"areaIDs\":[\"garage\"]") } }
    }

    @Test
    fun theGuestsKeyFobIsMovedToTheAreaWhoseRowIsTapped() {
        val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        val (navHost, details) = openKeyFob(Gson().toJson(listOf(home, home.copy(areaId = "garage", name = "Garage"))))
        click(details.requireView(), details.getString(R.string.assigned_areas))
        val areas = waitFor { navHost.childFragmentManager.primaryNavigationFragment as? KeyFobSecurityAreaAccessFragment }
        waitFor { texts(areas.requireView()).takeIf { "Garage" in it } }
        // Tapping the row's text, not its radio button, must also move the fob.
        click(areas.requireView(), "Garage")
        waitFor { cloud.get("alarms/A1/devices/fob-1").takeIf { it.contains("\"areaIDs\":[\"garage\"]") } }
    }

    @Test
    fun aGuestWithoutAKeyFobRegistersTheOneScanned() {
        val intent = tap(openGuestsPage("[]"), AccessControlModelType.TYPE_ALARM_KEY_FOB)!!
        val fobPage = Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup().get()
        // Without a fob, the page starts a scanner for a result; waitFor returns that started
        // request.
        val scan = waitFor { shadowOf(fobPage).nextStartedActivityForResult }
        // The server's setup answer and the hub record are put in place before the scan result
        // arrives, so the registration that follows can look them up.
        cloud.put("devices/setup/F1HTEST0001", """{"exists": false}""")
        cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "house-a")))
        // The scan result is delivered as RESULT_OK with the serial number under
        // SERIAL_NUMBER_KEY.
        shadowOf(fobPage).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SERIAL_NUMBER_KEY", "F1HTEST0001"))
        val navHost = fobPage.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        // The registration fragment counts as ready only once its view exists.
        val register = waitFor { (navHost.childFragmentManager.primaryNavigationFragment as? RegisterKeyFobFragment)?.takeIf { it.view != null } }
        // The label is read from a raw resource id, and the clickable node whose children show
        // that text is pressed.
        val label = register.getString(2132086600)
        nodes(register.requireView()).filter { SemanticsActions.OnClick in it.config }
            .single { b -> b.children.any { label in it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } } }.config[SemanticsActions.OnClick].action!!.invoke()
        // The registration's spinner is an endless animation: the looper is stepped a task at a time, never idled.
        repeat(3000) { if (!fobPage.isFinishing) shadowOf(android.os.Looper.getMainLooper()).runOneTask().also { Thread.sleep(2) } }
        // The server must hold exactly one device for A1, and the guest's credentials must
        // reference it by its _id.
        val fob = Gson().fromJson(cloud.get("alarms/A1/devices"), Array<JsonObject>::class.java).single()
        assertTrue(cloud.get("alarms/A1/users/guest-a/credentials").contains("\"keyFobID\":\"${fob["_id"].asString}\""))
    }

    @Test
    fun theGuestsAlarmAccessRowMakesThemAnOwner() {
        val page = openGuestsPage("[]")
        // The access row replaces the page with the level fragment, so the returned intent is
        // ignored.
        tap(page, AccessControlModelType.TYPE_ALARM_ACCESS)
        val level = page.requireActivity().supportFragmentManager.findFragmentById(android.R.id.content) as AlarmAccessLevelFragment
        val list = level.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Two levels are listed; position 1 is chosen, and the save must write superuser into the
        // guest's credentials.
        waitFor { list.adapter?.itemCount?.takeIf { it == 2 } }
        layOut(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        level.requireView().findViewById<View>(R.id.save_button).performClick()
        waitFor { cloud.get("alarms/A1/users/guest-a/credentials").takeIf { it.contains("superuser") } }
    }

    @Test
    fun theGuestsAlarmScheduleRowMakesTheirAccessTemporary() {
        val page = openGuestsPage("[]")
        tap(page, AccessControlModelType.TYPE_ALARM_SCHEDULE)
        val schedule = page.requireActivity().supportFragmentManager.findFragmentById(android.R.id.content) as AlarmAccessScheduleFragment
        val list = schedule.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Three schedule choices are listed; position 1 is chosen, and the save must make the
        // guest's accessType temporary.
        waitFor { list.adapter?.itemCount?.takeIf { it == 3 } }
        // The description must show the guest's first name, which confirms that the guest's data
        // has loaded.
        waitFor { schedule.requireView().findViewById<TextView>(R.id.description).text.takeIf { "Gus" in it } }
        layOut(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        schedule.requireView().findViewById<View>(R.id.save_button).performClick()
        waitFor { cloud.get("alarms/A1/users/guest-a/credentials").takeIf { it.contains("\"accessType\":\"temporary\"") } }
    }

    @Test
    fun theGuestsTemporaryAlarmScheduleShowsItsTimes() {
        val page = openGuestsPage("[]")
        tap(page, AccessControlModelType.TYPE_ALARM_SCHEDULE)
        val schedule = page.requireActivity().supportFragmentManager.findFragmentById(android.R.id.content) as AlarmAccessScheduleFragment
        val list = schedule.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter?.itemCount?.takeIf { it == 3 } }
        layOut(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The list is laid out again on each try, until the holder at position 1 exists and shows
        // as selected.
        val row = waitFor { layOut(list); list.findViewHolderForAdapterPosition(1)?.itemView?.takeIf { it.isSelected } }
        // The selected temporary row shows both a start time and an end time, each visible and not
        // empty.
        for (id in listOf(R.id.start_time, R.id.end_time)) {
            val time = row.findViewById<TextView>(id)
            assertEquals(View.VISIBLE, time.visibility)
            assertTrue(time.text.isNotEmpty())
        }
    }
}
