/*
 * Robolectric tests of the house name and photo page, run against the local cloud. openRenamedTo
 * creates a user and house house-r named Home over HTTP, opens the page for it, waits for the name
 * to show, and enters a new name in the rename dialog. A changed name shows the save button, and
 * saving writes the trimmed name to the cloud. Saving with the server stopped shows the failure
 * dialog and keeps the button. A name equal to Home after trimming leaves no button.
 */
package com.brabefen.luna.ui.settings

import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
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
import org.robolectric.shadows.ShadowDialog

/** A house renamed on its name and photo page: the new name (trimmed) goes to the cloud when saved. */
@RunWith(RobolectricTestRunner::class)
class HouseNameAndPhotoSettingsActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private val http = OkHttpClient()

    /**
     * Sends any method to the local cloud; a null json gives a bodiless request, as GET needs. For
     * users it returns the token header, otherwise the body.
     */
    private fun send(method: String, path: String, json: String?, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).method(method, json?.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    private fun openRenamedTo(name: String): HouseNameAndPhotoSettingsActivity {
        val token = send("POST", "users", """{"email":"hana@example.com","firstName":"Hana","password":"pw"}""")
        send("POST", "houses", """{"HouseID":"house-r","HouseName":"Home"}""", token)
        LunaConfig.getConfig().accessToken = token
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        val activity = Robolectric.buildActivity(HouseNameAndPhotoSettingsActivity::class.java,
            HouseNameAndPhotoSettingsActivity.createIntent(app, House("house-r", "Home"))).setup().get()
        // The name field fills after setup, so the test waits for Home before renaming.
        waitUntil { activity.binding.houseSettingsNameTextview.text.toString() == "Home" }

        // Tapping the name opens a MaterialDialog, taken as the latest dialog; its text field is
        // set, and the positive button confirms.
        activity.binding.houseSettingsNameContainer.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<EditText>(R.id.settings_name_edittext).setText(name)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        return activity
    }

    @Test
    fun aNewNameIsSavedToTheCloud() {
        // The spaces around Cabin check that the saved name is trimmed.
        val activity = openRenamedTo("  Cabin ")
        assertEquals(View.VISIBLE, activity.binding.houseSettingsActionBarRightButton.visibility)

        activity.binding.houseSettingsActionBarRightButton.performClick()
        // The button turns invisible once the save finishes, so the cloud is read only after that.
        waitUntil { activity.binding.houseSettingsActionBarRightButton.visibility == View.INVISIBLE }
        val token = LunaConfig.getConfig().accessToken
        // Reads the house back with the same token; HouseName must be Cabin, without spaces.
        assertEquals("Cabin", JsonParser.parseString(send("GET", "houses/house-r", null, token)).asJsonObject.get("HouseName").asString)
        activity.finish()
    }

    @Test
    fun aNameTheCloudDoesNotTakeIsShownAsAnError() {
        val activity = openRenamedTo("Cabin")
        // Stopping the server after the page has opened makes only the save fail.
        server.stop()

        activity.binding.houseSettingsActionBarRightButton.performClick()
        val failed = activity.getString(R.string.error_house_name_failed)
        // The failure dialog appears after the request fails, so its text is polled; the button
        // stays visible so the save can be tried again.
        waitUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text?.toString() == failed }
        assertEquals(failed, (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text?.toString())
        assertEquals(View.VISIBLE, activity.binding.houseSettingsActionBarRightButton.visibility)
        activity.finish()
    }

    @Test
    fun theSameNameLeavesNothingToSave() {
        // " Home" trims to Home, the current name, so the button stays hidden and the text still
        // reads Home.
        val activity = openRenamedTo(" Home")
        assertEquals(View.INVISIBLE, activity.binding.houseSettingsActionBarRightButton.visibility)
        assertEquals("Home", activity.binding.houseSettingsNameTextview.text.toString())
        activity.finish()
    }
}
