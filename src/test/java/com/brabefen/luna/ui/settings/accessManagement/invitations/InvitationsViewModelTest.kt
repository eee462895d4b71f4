/*
 * Tests InvitationsViewModel.doInvite against the cloud server that CloudApiRule runs, and checks
 * what the invite wrote by reading the lock's users back over HTTP. openHouse must run first. It
 * registers a user to get a token, creates the house and the lock with the owner as superuser,
 * gives the token to LunaConfig, and builds HouseActivity to host the view model. invite then
 * clears the result, starts the invite, and runs the sync services the app starts until the result
 * is no longer Processing.
 */
package com.brabefen.luna.ui.settings.accessManagement.invitations

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import com.quabevan.model.manageduser.AccessLevel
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

/** A person invited to a house's lock, as the invite screen sends it: the cloud gives them access at the level chosen. */
@RunWith(RobolectricTestRunner::class)
class InvitationsViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    private val http = OkHttpClient()
    private lateinit var token: String

    /**
     * Only the "users" path is sent without the token, and it returns the token from its
     * x-access-token response header; every other path sends the stored token and returns the body
     * text. The registering call must therefore come first, because reading the lateinit token
     * before it is set throws.
     */
    private fun send(method: String, path: String, json: String?): String {
        // A null json gives a null body, which OkHttp accepts for GET.
        val request = Request.Builder().url(server.baseUrl() + path).method(method, json?.toRequestBody("application/json".toMediaType()))
        if (path != "users") request.header("x-access-token", token)
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    private lateinit var viewModel: InvitationsViewModel

    private fun openHouse() {
        token = send("POST", "users", """{"email":"ines@example.com","firstName":"Ines","password":"pw"}""")
        send("POST", "houses", """{"HouseID":"house-i","HouseName":"Home"}""")
        send("POST", "locks", """{"LockID":"LI","LockName":"Front","HouseID":"house-i","users":{"owner-i":{"FirstName":"Ines","UserType":"superuser"}}}""")
        // The app's own API calls use the same token as these test requests, so both act as the
        // same cloud user.
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // This id matches the superuser entry seeded on lock LI, so the view model acts as the
        // lock's owner.
        User.setCurrentUser(User("owner-i"))
        val activity = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntentToGuestList(app, "house-i")).setup().get()
        viewModel = ViewModelProvider(activity)[InvitationsViewModel::class.java]
    }

    private fun invite(invitee: String, level: AccessLevel): ViewModelResult<Any> {
        val command = InvitationsViewModel.InvitationsCommand.Builder("Gus Tam")
            .add(InvitationsViewModel.Invitation(Lock("LI"), level, null, null)).build()
        // Clearing the result first means the wait below only sees a result produced by this call,
        // not one left over from an earlier invite in the same test.
        viewModel.resultLiveData.value = null
        viewModel.doInvite("house-i", invitee, command)
        // The house sync the sender waits for: the app starts it as its sync service, which the host runs.
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // Each step builds and starts whichever service the app has asked for since the last step.
        // A null result also counts as not Processing, so the wait ends and the !! below fails the
        // test.
        waitUntil(step = { shadowOf(app).nextStartedService?.let { Robolectric.buildService(DatabaseSyncService::class.java, it).create().startCommand(0, 1) } }) {
            viewModel.resultLiveData.value !is ViewModelResult.Processing
        }
        return viewModel.resultLiveData.value!!
    }

    @Test
    fun anInvitedGuestIsAUserOfTheLock() {
        openHouse()
        val result = invite("guest-i", AccessLevel.GUEST)

        // The casts fail the test unless the result is a Success holding an InvitationResult, and
        // that result must list no failures.
        assertTrue(((result as ViewModelResult.Success).value as InvitationsViewModel.InvitationResult).failures.isEmpty())
        val guest = JsonParser.parseString(send("GET", "locks/LI", null)).asJsonObject.getAsJsonObject("users").getAsJsonObject("guest-i")
        assertEquals("user", guest.get("UserType").asString)
        // The fullName the cloud stores for the guest is the name passed to the command builder,
        // not the invitee id.
        assertEquals("Gus Tam", guest.get("fullName").asString)
    }

    @Test
    fun invitingYourselfOrToNoAccessSendsNothing() {
        openHouse()
        // Inviting the current user's own id and inviting at NONE each end in a Failure, and each
        // has its own suplErrCode, compared as plain numbers.
        assertEquals(3, (invite("owner-i", AccessLevel.OWNER) as ViewModelResult.Failure).suplErrCode)
        assertEquals(1, (invite("guest-i", AccessLevel.NONE) as ViewModelResult.Failure).suplErrCode)
        // Afterwards the lock has no guest-i entry, so neither failed invite reached the cloud.
        assertEquals(null, JsonParser.parseString(send("GET", "locks/LI", null)).asJsonObject.getAsJsonObject("users").get("guest-i"))
    }
}
