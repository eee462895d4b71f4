/*
 * Drives one person's access page on lock L43 under Robolectric, as the lock's owner sees it.
 * openPage first creates an account, house and lock on the CloudApiRule server over HTTP, because
 * the account's token authorises the other posts. It then writes matching local records, sets the
 * current user and builds AccessManagementActivity, returning the AccessControlFragmentV2 it
 * hosts. Each test waits for the page's view state to become ViewModelResult.Success and lays out
 * the RecyclerView so its rows have view holders. It then taps a row and checks which fragment
 * replaced the page or which activity started, often reading the server back to see what was
 * written.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.settings.credentials.UnregisterCredentialActivity
import com.brabefen.luna.ui.settings.entrycode.ManagePinCodeFragment
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.ui.settings.accessManagement.multicredential.AccessCredentialListActivity
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData.AccessLevelItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view.LockAccessLevelFragment
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view.LockAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view.LockAccessScheduleFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.RegisterPandoraFingerprintFragment
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.RegisterPandoraFingerprintFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view.WindowAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view.WindowAccessScheduleFragmentArgs
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A guest's access page, as the lock's owner opens it: the cloud's lock rows for the guest, the schedule row opening its page. */
@RunWith(RobolectricTestRunner::class)
class AccessControlFragmentV2Test {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own server; every
     * request URL starts with its baseUrl, and tests read back what the app wrote through its get
     * and put.
     */
    @get:Rule
    val server = CloudApiRule()

    /**
     * A single client is shared by all the posts made within one test.
     */
    private val http = OkHttpClient()

    /**
     * Posts json to path, adding the token as the x-access-token header when one is given. For the
     * users path the result is the answer's x-access-token header, which is the new account's
     * token. For any other path the result is the body text.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        // use closes the response either way; a missing header or body fails here with a
        // NullPointerException, so a setup failure surfaces in setup and not in a later assertion.
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** Opens the access page of [userId] as the owner of lock L43 (on which the guest holds a temporary rule). */
    private fun openPage(userId: String, userName: String): Pair<AccessManagementActivity, AccessControlFragmentV2> {
        // The token from creating the account authorises the house and lock posts below, and the
        // app later makes its own calls with it.
        val token = post("users", """{"email":"olga@example.com","firstName":"Olga","password":"pw"}""")
        post("houses", """{"HouseID":"house-43","HouseName":"Home"}""", token)
        // The lock has three users: a superuser owner, a guest holding rule R1, and a second guest
        // with no rules. R1 is temporary with a duration of 3600000 ms, which is one hour.
        post("locks", """{"LockID":"L43","LockName":"Front","SerialNumber":"L43TEST001","HouseID":"house-43","timeZone":"UTC",
            "users":{"owner-43":{"FirstName":"Olga","UserType":"superuser"},
                     "guest-43":{"FirstName":"Gus","LastName":"Tam","UserType":"user","rules":["R1"]},
                     "guest-44":{"FirstName":"Ida","LastName":"Lund","UserType":"user"}},
            "ruleHash":{"R1":{"accessType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}""", token)
        // The config gets the same token before the app is initialised, so the app's own cloud
        // requests go out as this account.
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // Init level 1 is reached before any local record below is written or the activity is
        // built.
        app.initToLevel(1)
        // Local lock, house and user records mirror the server's rows; guest-44 exists only on the
        // server's lock, not in the local store.
        LockData(Lock("L43").apply { name = "Front"; setHouseID("house-43") }).save()
        HouseData(House("house-43", "Home")).save()
        User("guest-43").apply { firstName = "Gus"; lastName = "Tam" }.writeToDB()
        User("owner-43").apply { firstName = "Olga" }.writeToDB()
        // The viewer is the owner, holding owner access on L43; the owner test shows that viewing
        // one's own page changes the rows and the remove button.
        User.setCurrentUser(User("owner-43").apply { setLockAccess("L43", User.ACCESS_OWNER) })

        // setup() takes the activity through create, start and resume, so the fragment is attached
        // by the time get() returns.
        val activity = Robolectric.buildActivity(AccessManagementActivity::class.java, AccessManagementActivity.createIntent(
            app, AccessControlViewModelArgs.RegisteredUserArgs("house-43", userId, userName))).setup().get()
        // The cast fails the test if anything other than the access page sits in
        // android.R.id.content.
        return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as AccessControlFragmentV2
    }

    @Test
    fun theGuestsLockRowsShowAndTheScheduleRowOpensTheSchedule() {
        val (activity, page) = openPage("guest-43", "Gus Tam")
        // waitFor idles the main looper until the state is a Success, then returns its value; it
        // throws after 300 tries spaced 20 ms apart.
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        // userItemList can hold other row kinds, and only AccessControlSettingsItem has a type, so
        // the other kinds are filtered out. single fails if zero rows or two rows match.
        val rows = state.userItemList.filterIsInstance<AccessControlSettingsItem>()
        // The guest's UserType on the lock is user, so the access row reads STATE_GUEST.
        assertEquals(AccessControlSettingItemValues.STATE_GUEST, rows.single { it.type == AccessControlModelType.TYPE_ACCESS }.settingItemValue)
        val schedule = rows.single { it.type == AccessControlModelType.TYPE_SCHEDULE }
        // R1's temporary accessType is what makes the schedule row STATE_TEMPORARY.
        assertEquals(AccessControlSettingItemValues.STATE_TEMPORARY, schedule.settingItemValue)

        val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        // Without a measured layout, findViewHolderForAdapterPosition returns null. layOut sizes
        // the list to 1080 by 1920 so its rows are bound.
        layOut(list)
        // The adapter position is the row's index in the full userItemList, not in the filtered
        // rows, because other row kinds count toward positions too.
        list.findViewHolderForAdapterPosition(state.userItemList.indexOf(schedule))!!.itemView.performClick()
        // Idling runs the fragment transaction the click posted before the content fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = activity.supportFragmentManager.findFragmentById(android.R.id.content) as LockAccessScheduleFragment
        // The schedule page receives the guest id and the lock id as its navigation args.
        assertEquals(LockAccessScheduleFragmentArgs("guest-43", "L43"), LockAccessScheduleFragmentArgs.fromBundle(opened.requireArguments()))
        // The schedule page names the guest (who has no phone number) and the lock once its data has loaded.
        val description = opened.requireView().findViewById<android.widget.TextView>(R.id.description)
        // The expected description is the formatted string built from the guest's first name and
        // the lock's name.
        val named = activity.getString(R.string.lock_access_schedule_description, "Gus", "Front")
        // waitUntil repeats until the loaded data has filled the description in; the assertion
        // after it reports a mismatch if it never does.
        waitUntil { description.text.toString() == named }
        assertEquals(named, description.text.toString())
        activity.finish()
    }

    /** The guest's schedule row of a window system of the house (stored as the app fetched it) opens their schedule on that system. */
    @Test
    fun aWindowSystemScheduleRowOpensTheGuestsWindowSchedule() {
        // Window system S9 is put directly on the server in the same house. The guest holds rule
        // R1, whose temporary kind is keyed scheduleType here where locks use accessType.
        server.put("wasystems/S9", """{"systemID":"S9","houseID":"house-43","name":"Loft","timeZone":"UTC",
            "users":{"owner-43":{"UserID":"owner-43","UserType":"superuser"},"guest-43":{"UserID":"guest-43","UserType":"user","rules":["R1"]}},
            "rules":{"R1":{"scheduleType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}""")
        val app = ApplicationProvider.getApplicationContext<Luna>().apply { initToLevel(1) }
        // The app's window repository fetches S9 and stores it before the page opens, so the
        // page's state can carry a TYPE_WA_SCHEDULE row; runBlocking waits until the fetch
        // finishes.
        runBlocking { EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).windowActuatorSystemRepository().getSystemFromApiAndUpdate("S9") }
        val (activity, page) = openPage("guest-43", "Gus Tam")
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        // Only one window-system schedule row is expected, since S9 is the only system in the
        // house.
        val schedule = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_WA_SCHEDULE }
        assertEquals(AccessControlSettingItemValues.STATE_TEMPORARY, schedule.settingItemValue)

        val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        layOut(list)
        list.findViewHolderForAdapterPosition(state.userItemList.indexOf(schedule))!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = activity.supportFragmentManager.findFragmentById(android.R.id.content) as WindowAccessScheduleFragment
        // The window schedule page receives the guest id and the system id, not a lock id.
        assertEquals(WindowAccessScheduleFragmentArgs("guest-43", "S9"), WindowAccessScheduleFragmentArgs.fromBundle(opened.requireArguments()))
        activity.finish()
    }

    /** The guest's keypad fingerprint row, not yet registered, opens its registration for the guest at its entry page. */
    @Test
    fun theGuestsKeypadFingerprintRowOpensItsRegistration() {
        val (activity, page) = openPage("guest-43", "Gus Tam")
        // The wait ensures the page has loaded before it is given a click; the row's value is not
        // used.
        waitFor { page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success }
        // The row is built here and passed straight to onItemClicked, as a not-yet-registered
        // keypad fingerprint for the guest on L43, rather than found in the list and tapped.
        page.onItemClicked(AccessControlSettingsItem(AccessControlModelType.TYPE_PANDORA_FINGERPRINT, AccessControlSettingItemValues.STATE_NOT_REGISTERED,
            false, false, false, UserWrapper.RegisteredUserWrapper(User("guest-43").apply { firstName = "Gus"; lastName = "Tam" }), "L43", true))
        shadowOf(Looper.getMainLooper()).idle()
        val opened = activity.supportFragmentManager.findFragmentById(android.R.id.content) as RegisterPandoraFingerprintFragment
        // The registration args carry the lock id, the user id, and the first and last names in
        // that order.
        assertEquals(RegisterPandoraFingerprintFragmentArgs.Builder("L43", "guest-43", "Gus", "Tam").build(),
            RegisterPandoraFingerprintFragmentArgs.fromBundle(opened.requireArguments()))
        // waitFramesUntil advances frames until the intro heading is among the activity's visible
        // texts.
        waitFramesUntil { activity.getString(R.string.Fgp_Setup_Intro_Heading) in texts(activity) }
        activity.finish()
    }

    /** The owner on their own page: their owner row opens nothing, and the button takes them off the house. */
    @Test
    fun theOwnersOwnPageOffersNoLevelChangeAndRemovesThemselves() {
        val (activity, page) = openPage("owner-43", "Olga")
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        val access = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_ACCESS }
        // Viewing their own page, the owner's access row reads STATE_OWNER.
        assertEquals(AccessControlSettingItemValues.STATE_OWNER, access.settingItemValue)
        // The owner's own access row is not clickable, so no level page can be opened from it.
        assertFalse(access.isClickable)
        // On one's own page the remove button's text is the removing-yourself string.
        assertEquals(activity.getString(R.string.delete_credential_removing_yourself_from_current_lock),
            page.requireView().findViewById<Button>(R.id.remove_user_button).text.toString())
        activity.finish()
    }

    /**
     * The guest's PIN row opens their PIN page: the code, entered twice, is written to the lock (not to another lock in
     * reach) with the guest's temporary schedule and committed for the guest.
     */
    @Test
    fun theGuestsPinRowSetsTheirCodeOnTheLock() {
        Luna.getApp().initToLevel(1)
        server.put("locks/L43/policy", "{}")
        // The lock's capabilities are saved locally with PIN codes and per-user schedules
        // supported; the PIN row and its save read them.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("L43", LockCapabilities().apply { supportsPinCodes = true; supportsSchedulePerUser = true })
        // The manager is held so that the finally block can set its connectionFactory back to null
        // whether the test passes or fails.
        val manager = BrabeFenBluetoothManager.getInstance()
        // Two lock peripherals, L43 and L45, are linked to the server as in reach. opened is the
        // one that must end with the code, and other must stay empty.
        val locks = LockPeripheralLink.twoLocksInReach(server, "L43", "L45")
        val peer = locks.opened
        try {
            val (activity, page) = openPage("guest-43", "Gus Tam")
            val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
            val pin = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_ENTRYCODE }
            // The guest has no code yet, so the PIN row starts as STATE_NOT_REGISTERED.
            assertEquals(AccessControlSettingItemValues.STATE_NOT_REGISTERED, pin.settingItemValue)
            val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
            layOut(list)
            list.findViewHolderForAdapterPosition(state.userItemList.indexOf(pin))!!.itemView.performClick()

            // The codes are entered a frame at a time; the save's spinner is an endless animation, and its scan and
            // connection wait on the clock: the looper is stepped a task at a time, never idled.
            val scan = locks.scan
            // This reads the current content fragment on each call, because the PIN page replaces
            // the access page and is later replaced by it again.
            val shown = { activity.supportFragmentManager.findFragmentById(android.R.id.content) }
            // Finds the first Compose semantics node with a SetText action on the PIN page, or
            // null while some other page is shown.
            val field = { (shown() as? ManagePinCodeFragment)?.view?.let { v -> nodes(v).firstOrNull { SemanticsActions.SetText in it.config } } }
            // The page first loads the lock and the guest's code; its last state is the page's properties. A code submitted
            // before then is refused (no lock yet), or its answer is replaced by a later load state before the page sees it.
            val pageLoaded = { (shown() as? ManagePinCodeFragment)?.let { ViewModelProvider(it)[EntryCodeViewModel::class.java].viewState.value }
                .let { it is ViewModelResult.Success && it.value is EntryCodeViewModel.ViewState.EntryCodeViewProperties } }
            // The first entry waits for the loaded state and the second waits for the re-enter
            // prompt. Each entry sets the code, waits until the counter reads 5 of 5 digits, then
            // taps submit.
            repeat(2) { entry ->
                waitFramesUntil { field() != null && (if (entry == 0) pageLoaded() else activity.getString(R.string.btn_re_enter_credential) in texts(activity)) }
                // Text is set through the node's SetText action instead of key events.
                field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("24680"))
                waitFramesUntil { activity.getString(R.string.entry_code_digits_counter, 5, 5) in texts(activity) }
                click(activity, activity.getString(R.string.entrycode_submit))
            }
            // Up to 15000 steps each run a scan, one main-looper task and a 2 ms sleep, for at
            // most about 30 seconds of sleeping. Steps stop doing work once the access page is
            // back in place.
            repeat(15000) { if (shown() !is AccessControlFragmentV2) { scan(); shadowOf(Looper.getMainLooper()).runOneTask(); Thread.sleep(2) } }
            assertTrue(shown() is AccessControlFragmentV2)
            // The guest's page shown again has their PIN row on.
            val back = shown() as AccessControlFragmentV2
            // The returned page reloads its state; takeIf keeps waitFor going until the PIN row
            // has left STATE_NOT_REGISTERED.
            val row = waitFor { (back.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value?.userItemList
                ?.filterIsInstance<AccessControlSettingsItem>()?.single { it.type == AccessControlModelType.TYPE_ENTRYCODE }
                ?.takeIf { it.settingItemValue != AccessControlSettingItemValues.STATE_NOT_REGISTERED } }
            assertEquals(AccessControlSettingItemValues.STATE_ON, row.settingItemValue)
            // The code is on the lock in the guest's slot, with their temporary schedule (kind 1).
            assertEquals("24680", peer.getKeyCode(0, 1))
            assertEquals(1, peer.getSchedule(1)!![0])
            // The other peripheral holds no code in the same slot, so the write reached one lock
            // only.
            assertNull(locks.other.getKeyCode(0, 1))
            // The server's L43 credentials must hold exactly one LOADED entry; single fails on
            // none or on several.
            val loaded = JsonParser.parseString(server.get("locks/L43/credentials")).asJsonObject["LOADED"].asJsonArray.single().asJsonObject
            // The loaded entry pairs the code with the guest's user id.
            assertEquals(listOf("24680", "guest-43"), listOf(loaded["pin"].asString, loaded["user"].asJsonObject["userId"].asString))
            activity.finish()
        } finally {
            // Clearing the factory here keeps this test's linked peripherals from being used by
            // later tests in the same process.
            manager.connectionFactory = null
        }
    }

    /** The guest's palm row opens their palms (where palms are added); the row of the card they hold opens its removal. */
    @Test
    fun theGuestsPalmRowOpensTheirPalmsAndTheirCardRowItsRemoval() {
        Luna.getApp().initToLevel(1)
        // The capabilities saved locally enable palm and card credentials and per-user schedules,
        // so the page offers both a palm row and a card row.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal().saveDeviceCapabilities("L43",
            LockCapabilities().apply { supportsPalmCredential = true; supportsRFIDCredential = true; supportsSchedulePerUser = true })
        // The card record for slot 1 is sent once with each intention, INTENT first and then
        // COMMIT, so the guest already holds the card when the page loads.
        for (intention in listOf("INTENT", "COMMIT")) {
            server.put("locks/L43/users/guest-43/credentials", """{"type":"RF","slot":1,"command":"LOAD","intention":"$intention"}""")
        }
        val (activity, page) = openPage("guest-43", "Gus Tam")
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        val rows = state.userItemList.filterIsInstance<AccessControlSettingsItem>()
        val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        layOut(list)
        // Each row type is paired with the activity its tap must start: the palm row opens the
        // credential list, and the card row opens the card's removal.
        for ((type, opened) in listOf(AccessControlModelType.TYPE_PALM to AccessCredentialListActivity::class.java,
                AccessControlModelType.TYPE_RFID to UnregisterCredentialActivity::class.java)) {
            list.findViewHolderForAdapterPosition(state.userItemList.indexOf(rows.single { it.type == type }))!!.itemView.performClick()
            // Idling lets the click's startActivity reach the shadow before the started intent is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the oldest intent it returns, so each pass reads only
            // the activity its own tap started.
            assertEquals(opened.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        activity.finish()
    }

    /** The guest's lock row opens their level on the lock; the owner level chosen and saved is their type on the lock in the cloud. */
    @Test
    fun theGuestsLockLevelRowOpensTheLevelPageWhichMakesThemAnOwner() {
        val (activity, page) = openPage("guest-43", "Gus Tam")
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        val access = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_ACCESS }
        val list = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        layOut(list)
        list.findViewHolderForAdapterPosition(state.userItemList.indexOf(access))!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val level = activity.supportFragmentManager.findFragmentById(android.R.id.content) as LockAccessLevelFragment

        // waitFor returns the level page's item list once its core data has been posted.
        val rows = waitFor { level.viewModel.coreDataObservable.value?.list }
        // Exactly one level item is selected, and it is GUEST, the guest's current type on the
        // lock.
        assertEquals(LockAccessLevel.GUEST, (rows.single { (it.data as? AccessLevelItemData)?.attributes?.isSelected == true }.data as AccessLevelItemData).level)
        val levels = level.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter must have bound as many items as the data list holds before layout;
        // otherwise the owner row's holder may be missing.
        waitFor { levels.adapter?.itemCount?.takeIf { it == rows.size } }
        layOut(levels)
        // The owner row is found by identifier in the data list, and its index there is used as
        // its adapter position.
        levels.findViewHolderForAdapterPosition(rows.indexOfFirst { it.identifier == LockAccessLevelItemIdentifier.ID_OWNER })!!.itemView.performClick()
        level.requireView().findViewById<Button>(R.id.save_button).performClick()
        // Saved, the level page closes the user's access pages (they have no navigation graph to go up in).
        waitFor { activity.isFinishing.takeIf { it } }

        val users = JsonParser.parseString(server.get("locks/L43")).asJsonObject.getAsJsonObject("users")
        // Only the guest who was changed becomes superuser; the other guest keeps the user type.
        assertEquals(listOf("superuser", "user"), listOf("guest-43", "guest-44").map { users.getAsJsonObject(it)["UserType"].asString })
    }

    /**
     * From the launcher, the owner of a lock in each of two houses, both locks with the same two guests (the app's own
     * sign-in and sync fetch what it knows of them): Ida's schedule on the first house's lock opened and saved as always,
     * and Gus removed from that house; the other house's lock keeps both as they were.
     */
    @Test
    fun fromTheLauncherTheOwnerSavesAGuestsScheduleAndRemovesTheOtherGuest() {
        // The shadow Bluetooth adapter is disabled for this run.
        shadowOf(BrabeFenBluetoothManager.getInstance().bluetoothAdapter!!).setEnabled(false)
        val account = server.signedInAccount("Home", "Cabin")
        // Each lock gets the signed-in owner as superuser, one guest with no rules and one guest
        // with a temporary rule. The rule id is suffixed with the lock's id, so the two locks'
        // rules are kept apart.
        for (lock in listOf("L0", "L1")) account.put("locks/$lock", """{"timeZone":"UTC",
            "users":{"${account.userId}":{"UserType":"superuser"},
                     "guest-g":{"FirstName":"Gus","LastName":"Tam","UserType":"user"},
                     "guest-i":{"FirstName":"Ida","LastName":"Lund","UserType":"user","rules":["R-$lock"]}},
            "ruleHash":{"R-$lock":{"accessType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}""")
        // The launcher is started, the sign-in and sync fetch the account, and the house row whose
        // visible text matches is tapped.
        val house = houseFromTheLauncher("Home")

        val (ida, idaPage) = openGuest(house, "Ida")
        val state = waitFor { (idaPage.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        val schedule = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_SCHEDULE }
        val list = idaPage.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        layOut(list)
        list.findViewHolderForAdapterPosition(state.userItemList.indexOf(schedule))!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = ida.supportFragmentManager.findFragmentById(android.R.id.content) as LockAccessScheduleFragment
        waitFor { page.viewModel.coreDataObservable.value }
        val choices = page.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        layOut(choices)
        // The first choice on the schedule page is tapped; the Home lock ending with no rules for
        // that guest shows the saved schedule replaced the temporary rule.
        choices.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        page.requireView().findViewById<Button>(R.id.save_button).performClick()
        // The schedule page finishes once its save result is a Success.
        waitFor { page.viewModel.saveResultObservable.value as? ViewModelResult.Success }
        ida.finish()

        val (gus, gusPage) = openGuest(house, "Gus")
        waitFor { gusPage.viewModel.getAccessControlViewState().value as? ViewModelResult.Success }
        val remove = gusPage.requireView().findViewById<Button>(R.id.remove_user_button)
        // The remove button is tapped only once it is both shown and enabled.
        waitFor { remove.takeIf { it.isShown && it.isEnabled } }.performClick()
        // The confirmation is a DialogFragment tagged verifyRemoveUser in the page's child
        // fragment manager; waitFor returns its dialog once that dialog exists.
        val confirm = waitFor { (gusPage.childFragmentManager.findFragmentByTag("verifyRemoveUser") as? androidx.fragment.app.DialogFragment)?.dialog }
        confirm.findViewById<View>(R.id.dialog_positive_button).performClick()
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // Robolectric only records started services. On each try, any service intent the app
        // started is built and run by hand as DatabaseSyncService, until the removed guest's page
        // finishes or 1500 tries pass.
        waitUntil(tries = 1500, step = { shadowOf(app).nextStartedService?.let { Robolectric.buildService(DatabaseSyncService::class.java, it).create().startCommand(0, 1) } }) {
            gus.isFinishing
        }

        // L0 is read as the Home house's lock and L1 as the Cabin house's lock.
        val (home, cabin) = listOf("L0", "L1").map { JsonParser.parseString(server.get("locks/$it")).asJsonObject.getAsJsonObject("users") }
        // Counts the second guest's rules on a lock, giving 0 when that guest has no rules array
        // at all.
        val rules = { users: JsonObject -> users.getAsJsonObject("guest-i").getAsJsonArray("rules")?.size() ?: 0 }
        // On the Home lock the removed guest is gone and the other guest has no rule left.
        assertEquals(listOf(false, 0), listOf(home.has("guest-g"), rules(home)))
        // The Cabin lock still holds both guests and the one temporary rule.
        assertEquals(listOf(true, 1), listOf(cabin.has("guest-g"), rules(cabin)))
        house.finish()
    }
}
