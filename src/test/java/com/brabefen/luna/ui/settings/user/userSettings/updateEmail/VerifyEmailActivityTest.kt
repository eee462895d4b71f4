/*
 * Checks that the email row in account settings starts the email change screen with the account's
 * current email, and that this screen shows it. The single test registers an account, stores its
 * token, and loads the current user. Only then does it build the settings activity. The intent the
 * activity started is captured and used to build VerifyEmailActivity. signOut clears the global
 * user and ID afterwards.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity
import com.google.gson.JsonParser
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The email change as the account settings open it (sending and checking the code: EmailChangeTest). */
@RunWith(RobolectricTestRunner::class)
class VerifyEmailActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @After
    fun signOut() {
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    @Test
    fun accountSettingsEmailRowOpensTheNewEmailScreen() {
        val account = OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users")
                .post("""{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // The token is stored in the app-wide config, so the user fetch below is made as this
        // account.
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(runBlocking { UserRepository(BrabeFenAPIRestAdapter.getAPI()).updateAndGetUserInfo() })

        val settings = Robolectric.buildActivity(
            UserSettingsActivity::class.java,
            UserSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), false),
        ).setup().get()
        // Runs the settings screen's posted startup work before the row is clicked.
        ShadowLooper.idleMainLooper()
        click(settings.window.decorView, settings.getString(R.string.user_settings_email))
        // Robolectric records the started intent instead of launching it; the test checks its
        // extra and then launches it by hand.
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals("dana@example.com", opened.getStringExtra(VerifyEmailActivity.USER_EMAIL))

        val verify = Robolectric.buildActivity(VerifyEmailActivity::class.java, opened).setup().get()
        // Advances the main looper ten times by 16 ms, 160 ms in all, so the new screen's state
        // and text are in place.
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        assertEquals("dana@example.com", verify.viewModel.uiState.value.email)
        // Every text under the window; the full list is the failure message.
        val texts = texts(verify.window.decorView)
        assertTrue(texts.toString(), texts.contains(verify.getString(R.string.setting_update_email_top_bar)))
    }

    /**
     * After the shared click, the main looper is idled so the activity start that the click posts
     * is recorded.
     */
    private fun click(root: View, text: String) {
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
