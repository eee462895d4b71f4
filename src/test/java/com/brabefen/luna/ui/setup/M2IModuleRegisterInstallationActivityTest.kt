/*
 * Checks that the add-on module's registration screen takes its first step from the cloud's device
 * resources. The test posts a resource reply to the cloud, opens the screen, and waits for that
 * step's message title to show. It then presses continue and expects RESULT_FINISH. The reply is
 * seeded before the activity is built, so it is already in place when the screen asks for it.
 */
package com.brabefen.luna.ui.setup

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The add-on module's registration guide, as the server describes its first step. */
@RunWith(RobolectricTestRunner::class)
class M2IModuleRegisterInstallationActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Posts a JSON body to the cloud at baseUrl plus path. Opening the input stream makes
     * HttpURLConnection finish the exchange and wait for the reply, and closing it frees the
     * connection.
     */
    private fun seed(path: String, json: String) {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        http.inputStream.close()
    }

    @Test
    fun theModuleRegistrationGuideShowsTheServersFirstStep() {
        app.initToLevel(1)
        // Only registrationSteps[0].contents is seeded, and its messageTitle is the text the
        // screen must show.
        seed("devices/resources", """{"registrationSteps":[{"contents":{"title":"Register","messageTitle":"Pair the module","primaryButtonText":"Done"}}]}""")
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = M2IModuleRegisterInstallationActivity.createIntent(opener, null, "S-m2i")
        val activity = Robolectric.buildActivity(M2IModuleRegisterInstallationActivity::class.java, intent).setup().get()

        val message = activity.findViewById<TextView>(R.id.module_register_instructions_message_primary)
        // The message arrives only after the cloud reply, so it is polled before it is asserted.
        waitUntil { message.text.toString() == "Pair the module" }
        assertEquals("Pair the module", message.text.toString())

        // With a single step, continue must end the guide with RESULT_FINISH.
        activity.findViewById<Button>(R.id.module_register_continue_btn).performClick()
        assertEquals(M2IModuleRegisterInstallationActivity.RESULT_FINISH, shadowOf(activity).resultCode)
    }
}
