/*
 * Opens the real settings activity under Robolectric for a freshly registered account, and drives
 * its rows by their visible text. Dialogs are filled in through MaterialDialog's input, custom
 * view and action buttons. The view model's result is polled with awaitResult and awaitState until
 * the expected success or failure shows. Outcomes are checked both on the local current user and
 * on the server's users/me. openSettings has to run first in each test because it sets token, and
 * signOut clears the global user after each test.
 */
package com.brabefen.luna.ui.settings.user.userSettings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The account settings' phone number change and profile picture, as the keychain's menu opens the screen. */
@RunWith(RobolectricTestRunner::class)
class UserSettingsActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * Set by openSettings and read by me() and the picture check; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var token: String

    /**
     * Clears the global current user and its ID, so the next test does not start signed in as this
     * one's account.
     */
    @After
    fun signOut() {
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    @Test
    fun phoneRowMakesTheNumberTheAccountsOnceItsCodeIsChecked() {
        val settings = openSettings()
        val model = ViewModelProvider(settings)[UserSettingViewModel::class.java]

        click(settings.window.decorView, settings.getString(R.string.phone_number))
        // The phone row's click opens a number prompt, which is the newest dialog.
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        ask.inputEditText!!.setText("+14155550123")
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        // Only once the code is sent does the code dialog exist.
        awaitState(model) { it is UserSettingViewModel.ViewState.SendPhoneCodeSuccess }

        // The code dialog is a custom view, so its field is found by ID rather than through
        // inputEditText.
        val code = ShadowDialog.getLatestDialog() as MaterialDialog
        code.customView!!.findViewById<EditText>(R.id.change_phone_num_vf_code).setText("123456")
        code.getActionButton(DialogAction.POSITIVE).performClick()
        awaitState(model) { it is UserSettingViewModel.ViewState.PhoneNumberVerified }

        // The number is checked both on the local user and in the server's record.
        assertEquals("+14155550123", User.currentUser().phoneNumber)
        assertEquals("+14155550123", me()["PhoneNo"].asString)
    }

    @Test
    fun aCodeEnteredAfterTheNumberWasChangedIsCheckedForTheNewNumber() {
        val settings = openSettings()
        val model = ViewModelProvider(settings)[UserSettingViewModel::class.java]

        click(settings.window.decorView, settings.getString(R.string.phone_number))
        val first = ShadowDialog.getLatestDialog() as MaterialDialog
        first.inputEditText!!.setText("+14155550123")
        first.getActionButton(DialogAction.POSITIVE).performClick()
        awaitState(model) { it is UserSettingViewModel.ViewState.SendPhoneCodeSuccess }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        // Lets the cancel's dismissal run before the row is clicked again.
        ShadowLooper.idleMainLooper()

        click(settings.window.decorView, settings.getString(R.string.phone_number))
        val second = ShadowDialog.getLatestDialog() as MaterialDialog
        second.inputEditText!!.setText("+14155550199")
        second.getActionButton(DialogAction.POSITIVE).performClick()
        // The result still holds the first number's success, so the condition also checks the
        // number, to wait for the second send.
        awaitState(model) { it is UserSettingViewModel.ViewState.SendPhoneCodeSuccess && it.phoneNumber.endsWith("0199") }
        val code = ShadowDialog.getLatestDialog() as MaterialDialog
        code.customView!!.findViewById<EditText>(R.id.change_phone_num_vf_code).setText("123456")
        code.getActionButton(DialogAction.POSITIVE).performClick()
        awaitState(model) { it is UserSettingViewModel.ViewState.PhoneNumberVerified }

        // The code was checked for the second number, not the one first asked for.
        assertEquals("+14155550199", User.currentUser().phoneNumber)
        assertEquals("+14155550199", me()["PhoneNo"].asString)
    }

    @Test
    fun aNumberThatCannotBeAPhoneSendsNoCode() {
        val settings = openSettings()
        val model = ViewModelProvider(settings)[UserSettingViewModel::class.java]

        click(settings.window.decorView, settings.getString(R.string.phone_number))
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        // Too few digits to be a phone number.
        ask.inputEditText!!.setText("+1415")
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        val failure = awaitResult(model) { it is ViewModelResult.Failure } as ViewModelResult.Failure
        // Such a number fails with the tag USER_PHONE_IS_EMPTY.
        assertEquals(UserSettingViewModel.UserSettingException.USER_PHONE_IS_EMPTY, failure.tag)
        // A code sent within the last minute is not sent again: the screen is told how long ago it went.
        model.setPhoneNumber(com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse("+14155550123", null))
        awaitState(model) { it is UserSettingViewModel.ViewState.SendPhoneCodeSuccess }
        model.setPhoneNumber(com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse("+14155550123", null))
        // The second request for the same number comes back pending instead of sending again.
        val again = awaitState(model) { it is UserSettingViewModel.ViewState.SendPhoneCodeSuccess && it.isPending }
        assertTrue((again as UserSettingViewModel.ViewState.SendPhoneCodeSuccess).elapsedSeconds < 60)
    }

    @Test
    fun pictureRowUploadsThePickedPicture() {
        val settings = openSettings()
        val model = ViewModelProvider(settings)[UserSettingViewModel::class.java]
        // A 2048-byte file whose bytes count up and wrap, so byte 200 is stored as -56.
        val picture = Uri.fromFile(File(settings.cacheDir, "face.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) })

        click(settings.window.decorView, settings.getString(R.string.settings_pick_photo_option))
        // The pick row starts an activity for a result; the test answers it with the file's URI as
        // if a picker returned it.
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        awaitState(model) { it is UserSettingViewModel.ViewState.UploadPictureSuccess }

        val url = User.currentUser().pictureUrl
        // Reads the stored picture back from its URL with the account's token.
        val kept = OkHttpClient().newCall(Request.Builder().url(url).header("x-access-token", token).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        assertTrue(kept.toString(), kept["bytes"].asInt > 2048)
    }

    private fun openSettings(): UserSettingsActivity {
        val account = OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users")
                .post("""{"email":"rui@example.com","firstName":"Rui","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        token = account["accessToken"].asString
        LunaConfig.getConfig().accessToken = token
        User.setCurrentUser(runBlocking { UserRepository(BrabeFenAPIRestAdapter.getAPI()).updateAndGetUserInfo() })
        val settings = Robolectric.buildActivity(
            UserSettingsActivity::class.java,
            UserSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), false),
        ).setup().get()
        // Runs the work the activity posted while starting, before any row is clicked.
        ShadowLooper.idleMainLooper()
        return settings
    }

    /**
     * The server's own record of the account, read with the token from openSettings.
     */
    private fun me(): JsonObject = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + "users/me").header("x-access-token", token).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /**
     * Polls the result until done accepts it, then reads it once more; if it no longer matches, or
     * never did, an AssertionError names the last result.
     */
    private fun awaitResult(model: UserSettingViewModel, done: (ViewModelResult<*>) -> Boolean): ViewModelResult<*> {
        waitUntil(200) { model.result.value?.let(done) == true }
        return model.result.value?.takeIf(done) ?: throw AssertionError("No such result; last: ${model.result.value}")
    }

    /**
     * Only accepts a Success whose value is a ViewState matching done, and returns that state
     * unwrapped; a Success carrying another type makes the cast throw.
     */
    private fun awaitState(model: UserSettingViewModel, done: (UserSettingViewModel.ViewState) -> Boolean): UserSettingViewModel.ViewState =
        (awaitResult(model) { it is ViewModelResult.Success && done(it.value as UserSettingViewModel.ViewState) } as ViewModelResult.Success).value
            as UserSettingViewModel.ViewState

    /**
     * After the shared click, the main looper is idled so any dialog or activity start that the
     * click posted has happened before the test looks.
     */
    private fun click(root: View, text: String) {
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
