/*
 * Checks the two buttons of SetupStepIntroActivity's integrated Wi-Fi step: the primary action
 * finishes with RESULT_OK, the secondary with RESULT_SKIPPED. setUp puts a resources document on
 * the cloud rule's server before each test. start builds the step for "L-absent", a lock id with
 * no stored lock, then waits for the content title to show the expected string. The test opens two
 * activities in turn, one for each button.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.standin.CloudApiRule
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A lock's integrated Wi-Fi step as the 400-series lock flow opens it: continue goes on, the other button skips. */
@RunWith(RobolectricTestRunner::class)
class SetupStepIntroActivityTest {

    @get:Rule
    val cloud = CloudApiRule()
    /**
     * Typed as Luna so initToLevel can be called on it directly.
     */
    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Before
    fun setUp() {
        app.initToLevel(1)
        // PUTs {"publicName":"Lock"} to devices/resources on the rule's base URL; close() releases
        // the response, whose body is not needed.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devices/resources")
            .put("""{"publicName":"Lock"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /** The step for a lock the phone doesn't hold, shown once the lock's resources came. */
    private fun start(): Activity {
        // The input names a lock device type and serial "S-step".
        val input = CapabilitiesInput(deviceType = AAEDeviceType.LOCK.toQueryString(), serialNumber = "S-step")
        val intent = SetupStepIntroActivity.createInstance(app, input, SetupStepType.IntegratedWifiSetupStepType, "L-absent")
        val activity = Robolectric.buildActivity(SetupStepIntroActivity::class.java, intent).setup().get()
        val title = app.getString(R.string.now_let_s_set_up_your_first_chandelier)
        // The title is checked before each step, so a title already showing returns at once; 300
        // rounds of 16 ms of looper time, with 10 ms real sleeps, pass before the test fails.
        repeat(300) {
            if (activity.findViewById<TextView>(R.id.contentTitleText)?.text?.toString() == title) return activity
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        throw AssertionError("the Wi-Fi step never showed")
    }

    @Test
    fun continuingTheWifiStepGoesOnAndTheOtherButtonSkipsIt() {
        val first = start()
        first.findViewById<View>(R.id.primaryAction).performClick()
        assertTrue(first.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)

        // A fresh activity is started because the first one has already finished.
        val second = start()
        second.findViewById<View>(R.id.secondaryAction).performClick()
        assertTrue(second.isFinishing)
        assertEquals(SetupStepIntroActivity.RESULT_SKIPPED, shadowOf(second).resultCode)
    }
}
