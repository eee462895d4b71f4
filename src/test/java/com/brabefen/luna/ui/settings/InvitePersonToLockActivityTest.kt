/*
 * Drives the invite screen end to end under Robolectric. open signs a user up on the test cloud
 * over HTTP, creates a house and a lock there, and makes the same house the app's current user. It
 * then reaches the invite screen through the guest list's invite button. Tests then pick a contact
 * from the nested Contacts provider, refuse the contacts permission, or type a number, and
 * sendInvite checks the result in the view model and among the cloud's lock users. send uses the
 * token that open captures, so open must run before any other request.
 */
package com.brabefen.luna.ui.settings

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A person invited to the house's lock from the invite screen: picked from the address book or typed by number. */
@RunWith(RobolectricTestRunner::class)
class InvitePersonToLockActivityTest {

    /**
     * Serves the cloud every request in this class goes to; send builds its URLs from baseUrl().
     */
    @get:Rule
    val server = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val http = OkHttpClient()
    /**
     * Set by open from the sign-up response; send reads it for every path but users, so calling
     * send first throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String

    /** The phone's address book: phone rows (id, number, type, name), answered as the contacts provider does. */
    class Contacts : ContentProvider() {
        /**
         * An in-memory database (null path), so each provider instance starts with no rows; data1,
         * data2 and display_name are the columns behind Phone.NUMBER, Phone.TYPE and
         * Phone.DISPLAY_NAME, so the tests' ContentValues land in them.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, data1 TEXT, data2 INTEGER, display_name TEXT)")
        }

        override fun onCreate() = true
        /**
         * Returns the new row's URI, e.g. Phone.CONTENT_URI with /1 appended for a first insert;
         * the tests hand it back as the picker's result.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("data", null, values))
        /**
         * A query on Phone.CONTENT_URI runs the caller's own selection; any other URI, such as a
         * row URI from insert, is read as the one row whose _id is its last path segment, and the
         * caller's selection is dropped.
         */
        override fun query(uri: Uri, columns: Array<out String>?, where: String?, args: Array<out String>?, order: String?) =
            if (uri == Phone.CONTENT_URI) db.query("data", columns, where, args, null, null, order)
            else db.query("data", columns, "_id = ?", arrayOf(uri.lastPathSegment), null, null, order)
        /**
         * Rows never change after insert: update and delete report zero rows touched.
         */
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @After
    fun tearDown() {
        // Clears the user open installed, so the next test starts without one.
        User.setCurrentUser(null)
    }

    /**
     * The path users is the sign-up: it goes without the token and returns the x-access-token
     * response header, which must be present. Every other path sends the token and returns the
     * body text. A null json sends no body, as in lockUsers' GET.
     */
    private fun send(method: String, path: String, json: String?): String {
        val request = Request.Builder().url(server.baseUrl() + path).method(method, json?.toRequestBody("application/json".toMediaType()))
        if (path != "users") request.header("x-access-token", token)
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    private fun open(): InvitePersonToLockActivity {
        token = send("POST", "users", """{"email":"ines@example.com","firstName":"Ines","password":"pw"}""")
        send("POST", "houses", """{"HouseID":"house-i","HouseName":"Home"}""")
        // The cloud lock lists owner-i as superuser, matching the local owner given access to LI
        // below.
        send("POST", "locks", """{"LockID":"LI","LockName":"Front","HouseID":"house-i","users":{"owner-i":{"FirstName":"Ines","UserType":"superuser"}}}""")
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        User.setCurrentUser(User("owner-i").apply {
            setLockAccess("LI", User.ACCESS_OWNER)
            addHouse(House("house-i", "Home").apply {
                locksMap = mutableMapOf("LI" to Lock("LI"))
                // This is the number the typed-number test enters as +1 (202) 555-0188, where it
                // expects the already-in-use error naming Gil Ray.
                allUsers = mutableMapOf("guest-g" to User("Gil", "Ray").apply { phoneNumber = "+12025550188" })
            })
        })
        // The house's guest list opens the invite screen from its invite button.
        val house = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntentToGuestList(app, "house-i")).setup().get()
        house.findViewById<View>(R.id.guest_list_invite_button).performClick()
        // Read before the house finishes; the invite screen is then built from the very intent the
        // button started.
        val intent = shadowOf(house).nextStartedActivity
        house.finish()
        return Robolectric.buildActivity(InvitePersonToLockActivity::class.java, intent).setup().get()
    }

    /** The lock's users as the cloud holds them. */
    private fun lockUsers() = JsonParser.parseString(send("GET", "locks/LI", null)).asJsonObject.getAsJsonObject("users")

    private fun sendInvite(activity: InvitePersonToLockActivity, invitee: String) {
        // A pick or a named person moves the screen to accessControl asynchronously, so the tap
        // waits for it.
        waitUntil { activity.screenStack.peek() == "accessControl" }
        activity.binding.invitePersonActionBarRightButton.performClick()
        // The sender waits for the house sync, which the app starts as its sync service; the host runs it.
        waitUntil(step = { shadowOf(app).nextStartedService?.let { Robolectric.buildService(DatabaseSyncService::class.java, it).create().startCommand(0, 1) } }) {
            // Ends once the result has left Processing, whether as Success or not; anything but
            // Success then fails the cast below.
            activity.invitationsViewModel.resultLiveData.value !is ViewModelResult.Processing
        }
        // A non-Success result throws ClassCastException here, failing the test.
        val result = activity.invitationsViewModel.resultLiveData.value as ViewModelResult.Success
        assertTrue((result.value as InvitationsViewModel.InvitationResult).failures.isEmpty())
        // The invitee is keyed by the number without spaces or dashes: the contact's +1
        // 202-555-0123 is expected as +12025550123.
        assertEquals("user", lockUsers().getAsJsonObject(invitee).get("UserType").asString)
    }

    @Test
    fun aContactPickedFromTheAddressBookIsInvitedAsAGuest() {
        // Registered under the contacts authority, so the app's queries on Phone.CONTENT_URI reach
        // its table.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val row = app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.NUMBER, "+1 202-555-0123"); put(Phone.TYPE, Phone.TYPE_MOBILE); put(Phone.DISPLAY_NAME, "Gus Tam")
        })
        // Granted before open, so the choose button goes straight to the picker; without it a
        // dialog comes first, as the refusal test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = open()

        activity.findViewById<View>(R.id.selectContact_chooseContactButton).performClick()
        // Runs what the click posted to the main looper before the started activity is read.
        ShadowLooper.idleMainLooper()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the pick with the inserted row's URI, which the provider reads back by its id.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(row))

        sendInvite(activity, "+12025550123")
    }

    @Test
    fun aContactPickedAfterGoingBackOpensItsAccess() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val rows = listOf("+1 202-555-0123" to "Gus Tam", "+1 202-555-0124" to "Ada Lee").map { (number, name) ->
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.NUMBER, number); put(Phone.TYPE, Phone.TYPE_MOBILE); put(Phone.DISPLAY_NAME, name)
            })
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = open()
        // Taps choose, answers the picker with the row, and waits until the screen reaches
        // accessControl.
        val pickAndWait = { row: Uri? ->
            activity.findViewById<View>(R.id.selectContact_chooseContactButton).performClick()
            ShadowLooper.idleMainLooper()
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(row))
            waitUntil { activity.screenStack.peek() == "accessControl" }
        }

        pickAndWait(rows[0])
        // The left action bar button steps back from accessControl to the contact choice.
        activity.binding.invitePersonActionBarButton.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("selectContact", activity.screenStack.peek())
        // The second pick must reach accessControl again after going back.
        pickAndWait(rows[1])
        assertEquals("accessControl", activity.screenStack.peek())
    }

    @Test
    fun anAddressBookAccessRefusedOpensNoContactPicker() {
        // No provider and no grant here, so the choose button asks before picking.
        val activity = open()
        activity.findViewById<View>(R.id.selectContact_chooseContactButton).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())

        // Delivers a denial under the request code the screen used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        // Drains every activity started for a result; generateSequence stops at the first null, so
        // an empty list passes.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(Intent.ACTION_PICK in started)
    }

    @Test
    fun aNumberTypedInIsCheckedThenTheNamedPersonIsInvited() {
        val activity = open()
        activity.findViewById<View>(R.id.selectContact_newContactButton).performClick()
        waitUntil { activity.screenStack.peek() == "mobileNumber" }
        val phone = activity.findViewById<EditText>(R.id.createNewContact_phoneField)
        val next = activity.findViewById<View>(R.id.createNewContact_nextButton)

        // Two digits are rejected as an invalid number.
        phone.setText("12")
        next.performClick()
        assertTrue(activity.getString(R.string.error_invalid_phone_number) in messages(activity))
        // Gil Ray's stored number written with spaces, brackets and a dash; the error is expected
        // whatever the format.
        phone.setText("+1 (202) 555-0188")
        next.performClick()
        assertTrue(activity.getString(R.string.error_phone_number_already_in_use, "Gil Ray") in messages(activity))

        // A number no house user has passes and leads to the name step.
        phone.setText("+1 202 555 0199")
        next.performClick()
        activity.findViewById<EditText>(R.id.userName_firstNameField).setText("Gus ")
        activity.findViewById<EditText>(R.id.userName_lastNameField).setText("Tam")
        next.performClick()
        sendInvite(activity, "+12025550199")
    }

    /** The texts of the message bars showing, once the last one shown is in (the one before it gone). */
    private fun messages(activity: Activity): List<String> {
        // Advances the main looper by 2 seconds, so the message bar shown last is in and the one
        // before it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Walks depth-first from the decor view, collecting each snackbar text view in child
        // order.
        fun under(view: View): List<TextView> = when {
            view is TextView && view.id == com.google.android.material.R.id.snackbar_text -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { under(view.getChildAt(it)) }
            else -> emptyList()
        }
        return under(activity.window.decorView).map { it.text.toString() }
    }
}
