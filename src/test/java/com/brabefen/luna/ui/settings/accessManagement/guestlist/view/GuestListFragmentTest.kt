package com.brabefen.luna.ui.settings.accessManagement.guestlist.view

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.accessManagement.AccessManagementActivity
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItemTypeIdentifier
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The house's guest list, opened as the app opens it (the house on its guest list page): a tapped guest opens their access page. */
@RunWith(RobolectricTestRunner::class)
class GuestListFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    private val http = OkHttpClient()

    /**
     * Sends the token, when given, as x-access-token. For the "users" path it returns the token
     * from the response header, and for every other path it returns the body.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    @Test
    fun theLocksPeopleAreListedAndAGuestOpensTheirAccessPage() {
        // Signing up returns the token that authorizes the house and lock posts and the app
        // itself.
        val token = post("users", """{"email":"olga@example.com","firstName":"Olga","password":"pw"}""")
        post("houses", """{"HouseID":"house-g","HouseName":"Home"}""", token)
        // The lock's users are keyed by id: owner-g is the superuser and guest-g a plain user
        // named Gus Tam.
        post("locks", """{"LockID":"LG","LockName":"Front","HouseID":"house-g",
            "users":{"owner-g":{"FirstName":"Olga","UserType":"superuser"},"guest-g":{"FirstName":"Gus","LastName":"Tam","UserType":"user"}}}""", token)
        // Puts the same token in the app's config so the app's own cloud calls act as this
        // account.
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // The current user is the lock's superuser, which is why row 0 is the owner row.
        User.setCurrentUser(User("owner-g"))

        val activity = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntentToGuestList(app, "house-g")).setup().get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as GuestListFragment
        // waitFor keeps polling until the block is non-null, and takeIf makes an empty list count
        // as not loaded.
        val rows = waitFor { page.viewModel.coreDataObservable.value?.list?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf(GuestListItemTypeIdentifier.USER_OWNER, GuestListItemTypeIdentifier.USER_GUEST), rows.map { it.identifier })

        val list = page.requireView().findViewById<RecyclerView>(R.id.guest_list)
        // The list's adapter takes the rows after its diff, off the main thread.
        waitFor { list.adapter?.itemCount?.takeIf { it == rows.size } }
        // Without a layout pass the list has no view holders, and findViewHolderForAdapterPosition
        // would return null.
        layOut(list)
        // Position 1 is the guest row, by the order checked above.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Runs the work the click posted to the main thread, so the next activity has been
        // started.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AccessManagementActivity::class.java.name, next.component?.className)
        @Suppress("DEPRECATION")
        assertEquals(AccessControlViewModelArgs.RegisteredUserArgs("house-g", "guest-g", "Gus Tam"),
            next.getParcelableExtra<AccessControlViewModelArgs>("access_control_view_model_args"))
        activity.finish()
    }
}
