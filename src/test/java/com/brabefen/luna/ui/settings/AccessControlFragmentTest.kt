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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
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

    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** The owner of lock L44 invites their contact Gus: the invite screen, with the access page of Gus showing. */
    private fun openAccessPage(): InvitePersonToLockActivity {
        val token = post("users", """{"email":"olga@example.com","firstName":"Olga","password":"pw"}""")
        post("houses", """{"HouseID":"house-44","HouseName":"Home"}""", token)
        post("locks", """{"LockID":"L44","LockName":"Front","HouseID":"house-44","timeZone":"UTC",
            "users":{"owner-44":{"FirstName":"Olga","UserType":"superuser"}}}""", token)
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        val lock = Lock("L44").apply { name = "Front"; setHouseID("house-44") }
        val house = House("house-44", "Home").apply { locksMap["L44"] = lock }
        LockData(lock).save()
        HouseData(house).save()
        User.setCurrentUser(User("owner-44").apply { setLockAccess("L44", User.ACCESS_OWNER); addHouse(house) })
        UserData(User("guest-44").apply { firstName = "Gus"; lastName = "Tam"; phoneNumber = "+16505550123"; email = "gus@example.com" }).save()

        val intent = Intent(app, InvitePersonToLockActivity::class.java).putExtra("com.brabefen.house_extras_key", "house-44")
        val activity = Robolectric.buildActivity(InvitePersonToLockActivity::class.java, intent).setup().get()
        val contacts = listIn(activity.findViewById(R.id.contentFrame))!!
        contacts.performItemClick(contacts.adapter.getView(0, null, contacts), 0, 0)
        return activity
    }

    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    /** The page in front, once its rows are up and laid out. */
    private fun page(activity: InvitePersonToLockActivity): AccessControlFragment = waitFor {
        (activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as? AccessControlFragment)
            ?.takeIf { it.view != null && (it.binding.accessControlLockList.adapter?.itemCount ?: 0) > 0 }
    }.also { layOut(it.binding.accessControlLockList) }

    private fun lockRow(page: AccessControlFragment) =
        page.binding.accessControlLockList.findViewHolderForAdapterPosition(0)!!.itemView

    private fun tap(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anInviteeIsAGuestUntilMadeOwnerOnTheLevelPicker() {
        val activity = openAccessPage()
        val row = lockRow(page(activity))
        assertEquals(activity.getString(R.string.access_access_level_guest_label),
            row.findViewById<TextView>(R.id.cell_access_control_access_level_level_textview).text.toString())

        row.findViewById<View>(R.id.cell_access_control_access_level_layout).performClick()
        idle()
        val picker = activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as AccessLevelFragment
        val owner = activity.getString(R.string.access_access_level_owner)
        tap(picker.requireView(), owner)
        activity.findViewById<View>(R.id.invitePersonActionBarRightButton).performClick()
        idle()

        assertEquals(AccessLevel.OWNER, activity.accessLevels.entries.single { it.key.isLock }.value)
        assertEquals(owner.uppercase(), lockRow(page(activity))
            .findViewById<TextView>(R.id.cell_access_control_access_level_level_textview).text.toString())
    }

    @Test
    fun aRecurringScheduleChosenForTheLockGoesToTheInvitation() {
        val activity = openAccessPage()
        lockRow(page(activity)).findViewById<View>(R.id.cell_access_control_access_schedule_layout).performClick()
        idle()
        val schedule = activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as AccessScheduleFragment
        tap(schedule.requireView(), activity.getString(R.string.access_schedule_recurring))
        activity.findViewById<View>(R.id.invitePersonActionBarRightButton).performClick()
        idle()
        page(activity)

        assertEquals(Rule.Type.RECURRING, activity.accessRules.entries.single { it.key.isLock }.value.type)
    }
}
