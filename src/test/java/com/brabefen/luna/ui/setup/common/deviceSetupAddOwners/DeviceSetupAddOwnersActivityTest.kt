/*
 * Creates a new lock on the cloud rule's server and locally, and sets a current user whose house
 * already holds another lock with a second owner. It then opens the add-owners screen for the new
 * lock. The test selects that owner's row and saves. It then checks that the button turned to
 * finish and that the server now lists the owner on the new lock. The second click on the same
 * button closes the screen with RESULT_OK.
 */
package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.Role
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The add-owners step of a device setup: the house's other owners, given owner access to the new lock. */
@RunWith(RobolectricTestRunner::class)
class DeviceSetupAddOwnersActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * The current user is set through a static call, so it is cleared after each test to keep it
     * from reaching the next one.
     */
    @After
    fun tearDown() {
        User.setCurrentUser(null)
    }

    /**
     * Writes a JSON body only when one is given. It then reads the whole response as text;
     * getInputStream throws an IOException for an error status, which fails the test.
     */
    private fun call(method: String, path: String, json: String? = null): String {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        if (json != null) {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(json.toByteArray()) }
        }
        return http.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun grantingAccessMakesTheHousesOtherOwnerAnOwnerOfTheNewLock() {
        app.initToLevel(1)
        // The new lock is created on the server and saved locally, both in "house-o".
        call("POST", "locks", """{"LockID":"lock-new","HouseID":"house-o"}""")
        LockData(Lock("lock-new").apply { setHouseID("house-o") }).save()
        val other = User("user-2").apply { firstName = "Ana"; lastName = "Lind" }
        // The house's other owner comes only from "lock-old", where user-2 has Role.OWNER; the
        // current user, user-1, is not an owner of that lock.
        val known = Lock("lock-old").apply { setHouseID("house-o"); addUser(other, Role.OWNER) }
        User.setCurrentUser(User("user-1").apply {
            // The house given to the current user lists only "lock-old" in its locks map, not the
            // new lock.
            addHouse(House("house-o", "Home").apply { locksMap = mutableMapOf(known.id to known) })
        })

        val activity = Robolectric.buildActivity(
            DeviceSetupAddOwnersActivity::class.java, DeviceSetupAddOwnersActivity.createIntent(app, "lock-new")
        ).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.add_owners_setup_recyclerview)
        // Measuring with 0, 0 passes unspecified specs; the layout then fixes the list at
        // 1080x1920 so its rows are bound.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // The first row must exist, through !!, and must show the other owner's first and last
        // name joined by a space.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ana Lind", row.findViewById<TextView>(R.id.cell_edit_house_user_name).text.toString())
        row.performClick()
        val save = activity.findViewById<TextView>(R.id.btn_save_owners_setup)
        // The first save sends the grant, and the wait below ends once the same button's text
        // reads finish.
        save.performClick()
        waitUntil(300, 10) { save.text.toString() == activity.getString(R.string.finish) }

        assertEquals(activity.getString(R.string.finish), save.text.toString())
        val users = JsonParser.parseString(call("GET", "locks/lock-new")).asJsonObject.getAsJsonObject("users")
        // On the server, the new lock's users map must now hold user-2 with UserType "superuser".
        assertEquals("superuser", users.getAsJsonObject("user-2").get("UserType").asString)
        // After the grant, a second click on the same button closes the screen with RESULT_OK.
        save.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
