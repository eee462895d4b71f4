/*
 * Robolectric tests of the access page that a new invitee gets on the invite screen.
 * openAccessPage creates an owner, a house and a lock in the local cloud over raw HTTP, and can
 * add alarm hub A1 with areas and a guest credential. It mirrors the lock, the house and the users
 * in the local store, opens InvitePersonToLockActivity and clicks the first contact. page waits
 * for the AccessControlFragment to have rows, then lays them out so that view holders exist. Two
 * tests change the level or the schedule through sub-pages that replace the page in the same
 * frame, confirm with the right action-bar button, and read back the activity's maps; the third
 * checks that area names still load while the cloud's answers are held.
 */
package com.brabefen.luna.ui.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.devices.SecurityAreaDto
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.UserData
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.AccessLevelFragment.AccessLevel
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.google.gson.Gson
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The access page of a person being invited, as the invite screen shows it once a contact is picked. */
@RunWith(RobolectricTestRunner::class)
class AccessControlFragmentTest {

    @get:JUnitRule
    val server = CloudApiRule()

    /**
     * Posts JSON to the local cloud. For the users path it returns the x-access-token response
     * header, which is the new account's token; for any other path it returns the body. A missing
     * header or body throws.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /**
     * The owner of lock L44 invites their contact Gus: the invite screen, with the access page of Gus showing. With
     * [alarmAreas], the house also has the owner's alarm hub A1 with those areas, on which Gus is a guest who arms
     * the area [alarmAreas]' last.
     */
    private fun openAccessPage(alarmAreas: List<SecurityAreaDto> = emptyList()): InvitePersonToLockActivity {
        // The token from the users post is sent with the house and lock posts that follow, so that
        // user is created first.
        val token = post("users", """{"email":"olga@example.com","firstName":"Olga","password":"pw"}""")
        post("houses", """{"HouseID":"house-44","HouseName":"Home"}""", token)
        post("locks", """{"LockID":"L44","LockName":"Front","HouseID":"house-44","timeZone":"UTC",
            "users":{"owner-44":{"FirstName":"Olga","UserType":"superuser"}}}""", token)
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // Only when areas are given: hub A1 and its areas go to the cloud, and a credential for
        // guest-44 that may arm the last area is posted. Both the hub and that credential are then
        // saved to the local database through the repository.
        if (alarmAreas.isNotEmpty()) {
            server.put("alarms/A1", """{"houseID":"house-44"}""")
            server.put("alarms/A1/areas", Gson().toJson(alarmAreas))
            val record = post("alarms/A1/credentials", """{"userID":"guest-44","roles":["user"],"credentials":[],
                "areaArm":["${alarmAreas.last().areaId}"],"rules":{"accessType":"always"}}""")
            val alarms = EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).alarmRepository()
            alarms.saveAlarmToDatabase(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "house-44").toAlarmHub())
            // runBlocking waits until the credential record, which is the cloud's reply to the
            // post above, is stored before the activity opens.
            runBlocking { alarms.saveUserCredentialsToDatabase(Gson().fromJson(record, CredentialsResponse::class.java)) }
        }
        // The lock and house are also stored locally, with L44 in the house's lock map; the
        // current user owns L44 and has the house, and Gus is saved as a separate user so he can
        // be picked as a contact.
        val lock = Lock("L44").apply { name = "Front"; setHouseID("house-44") }
        val house = House("house-44", "Home").apply { locksMap["L44"] = lock }
        LockData(lock).save()
        HouseData(house).save()
        User.setCurrentUser(User("owner-44").apply { setLockAccess("L44", User.ACCESS_OWNER); addHouse(house) })
        UserData(User("guest-44").apply { firstName = "Gus"; lastName = "Tam"; phoneNumber = "+16505550123"; email = "gus@example.com" }).save()

        // The house id goes in the extra key that the invite screen reads.
        val intent = Intent(app, InvitePersonToLockActivity::class.java).putExtra("com.brabefen.house_extras_key", "house-44")
        val activity = Robolectric.buildActivity(InvitePersonToLockActivity::class.java, intent).setup().get()
        // The contact list is found by searching the frame's view tree; clicking position 0 picks
        // the contact and brings up the access page.
        val contacts = listIn(activity.findViewById(R.id.contentFrame))!!
        contacts.performItemClick(contacts.adapter.getView(0, null, contacts), 0, 0)
        return activity
    }

    /**
     * Depth-first search: returns the view itself if it is a ListView, otherwise the first
     * ListView among its children in order, or null if there is none.
     */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    /** The page in front, once its rows are up and laid out. */
    private fun page(activity: InvitePersonToLockActivity): AccessControlFragment = waitFor {
        (activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as? AccessControlFragment)
            ?.takeIf { it.view != null && (it.binding.accessControlLockList.adapter?.itemCount ?: 0) > 0 }
    }.also { layOut(it.binding.accessControlLockList) }

    /**
     * Adapter position 0 is the lock row; without a prior layOut there is no view holder and the
     * !! throws.
     */
    private fun lockRow(page: AccessControlFragment) =
        page.binding.accessControlLockList.findViewHolderForAdapterPosition(0)!!.itemView

    /**
     * single() throws unless exactly one view shows the text, so a tap never lands on a second
     * match.
     */
    private fun tap(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /**
     * Runs the main looper's queued work, such as the fragment transaction that a click starts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anInviteeIsAGuestUntilMadeOwnerOnTheLevelPicker() {
        val activity = openAccessPage()
        val row = lockRow(page(activity))
        // A fresh invitee's lock row starts at the guest level.
        assertEquals(activity.getString(R.string.access_access_level_guest_label),
            row.findViewById<TextView>(R.id.cell_access_control_access_level_level_textview).text.toString())

        // The level cell opens AccessLevelFragment in the same frame; idle lets that transaction
        // finish before the fragment is looked up.
        row.findViewById<View>(R.id.cell_access_control_access_level_layout).performClick()
        idle()
        val picker = activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as AccessLevelFragment
        val owner = activity.getString(R.string.access_access_level_owner)
        tap(picker.requireView(), owner)
        // The right action-bar button confirms the choice and brings the access page back.
        activity.findViewById<View>(R.id.invitePersonActionBarRightButton).performClick()
        idle()

        // The lock's entry in accessLevels must now be OWNER, and the refreshed row shows the
        // owner label in upper case.
        assertEquals(AccessLevel.OWNER, activity.accessLevels.entries.single { it.key.isLock }.value)
        assertEquals(owner.uppercase(), lockRow(page(activity))
            .findViewById<TextView>(R.id.cell_access_control_access_level_level_textview).text.toString())
    }

    @Test
    fun theAlarmHubsAreasAreFetchedWithoutHoldingTheMainThread() {
        // A1 gets two areas, and the guest credential arms the last one, Garage, so row 1 shows
        // Garage once areas and credentials have loaded.
        val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        val page = page(openAccessPage(listOf(home, home.copy(areaId = "garage", name = "Garage"))))
        val areaShown = {
            layOut(page.binding.accessControlLockList)
            page.binding.accessControlLockList.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<TextView>(R.id.cell_access_control_access_security_areas_value).text.toString()
        }
        waitFor { areaShown().takeIf { it == "Garage" } }

        // The levels worked out again as the credentials load, with the cloud's answers held back meanwhile.
        page.accessLevels.clear()
        // With the levels and the chosen area cleared, onCredentialsLoaded has to work them out
        // again.
        page.chooseSecurityAreaViewModel.selectedSecurityArea = null
        // The holder thread holds the cloud's answers: it counts down held, then waits up to 5
        // seconds for released, and heldToTheEnd is true only if that wait ran out.
        val held = CountDownLatch(1)
        val released = CountDownLatch(1)
        val heldToTheEnd = AtomicBoolean(false)
        val holder = Thread { server.holdingAnswers { held.countDown(); heldToTheEnd.set(!released.await(5, TimeUnit.SECONDS)) } }
        holder.start()
        held.await()
        // Runs on the test thread while the answers are held; if it waited on the cloud, it would
        // not return before the 5 seconds ran out, and released would come too late.
        page.onCredentialsLoaded(emptyList())
        released.countDown()
        holder.join()

        // False means onCredentialsLoaded returned while the answers were still held.
        assertFalse(heldToTheEnd.get())
        // Once the hold ends, the area name is shown again.
        assertEquals("Garage", waitFor { areaShown().takeIf { it == "Garage" } })
    }

    @Test
    fun aRecurringScheduleChosenForTheLockGoesToTheInvitation() {
        val activity = openAccessPage()
        // The schedule cell opens AccessScheduleFragment in the frame; choosing recurring and
        // confirming brings the page back, and page(activity) waits for that.
        lockRow(page(activity)).findViewById<View>(R.id.cell_access_control_access_schedule_layout).performClick()
        idle()
        val schedule = activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as AccessScheduleFragment
        tap(schedule.requireView(), activity.getString(R.string.access_schedule_recurring))
        activity.findViewById<View>(R.id.invitePersonActionBarRightButton).performClick()
        idle()
        page(activity)

        // The lock's entry in accessRules must now carry the recurring type.
        assertEquals(Rule.Type.RECURRING, activity.accessRules.entries.single { it.key.isLock }.value.type)
    }
}
