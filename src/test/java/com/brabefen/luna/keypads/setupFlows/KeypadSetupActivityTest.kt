package com.brabefen.luna.keypads.setupFlows

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.click
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.keypadScanSetup.KeypadScannerActivity
import com.brabefen.luna.keypads.permission.NearbyDevicesPermissionRequestActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keypad setup, as the add-device flow opens it for a scanned keypad: one step after the other, each step's answer decides the next. */
@RunWith(RobolectricTestRunner::class)
class KeypadSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun start(): Activity = Robolectric.buildActivity(
        KeypadSetupActivity::class.java,
        KeypadSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), CapabilitiesInput(serialNumber = "KP-1"), SetupResourcesResponse()
        )
    ).setup().get()

    /** The step the setup opened last: its screen, after checking it is [screen]. */
    private fun step(activity: Activity, screen: Class<*>): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        return started.intent
    }

    @Test
    fun thePermissionsComeFirstThenTheScanForTheKeypad() {
        val activity = start()
        val permissions = step(activity, NearbyDevicesPermissionRequestActivity::class.java)
        shadowOf(activity).receiveResult(permissions, Activity.RESULT_OK, Intent())

        val scan = step(activity, KeypadScannerActivity::class.java)
        assertEquals("KP-1", scan.getStringExtra(KeypadScannerActivity.SERIAL_NUMBER_IDENTIFIER))
    }

    @Test
    fun quittingAStepQuitsTheSetup() {
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), IKeypadSetup.RESULT_QUIT, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(IKeypadSetup.RESULT_QUIT, shadowOf(activity).resultCode)
    }

    @Test
    fun aStepToTryAgainStartsOver() {
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), IKeypadSetup.RESULT_RETRY_SETUP, Intent())
        step(activity, NearbyDevicesPermissionRequestActivity::class.java)
    }

    /** Two of the user's locks without a keypad: the one ticked on the lock list gets the keypad on the cloud. */
    @Test
    fun theKeypadGoesOnTheLockTheUserTicked() {
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("u1"))
        for ((id, name) in listOf("L1" to "Front door", "L2" to "Back door")) {
            OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
                .post("""{"LockID":"$id","LockName":"$name","HouseID":"H1"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
            LockData(Lock(JsonParser.parseString(
                """{"LockID":"$id","LockName":"$name","HouseID":"H1","HouseName":"Home","users":{"u1":{"UserType":"superuser"}}}"""
            ).asJsonObject)).save()
        }
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), Activity.RESULT_OK, Intent())
        shadowOf(activity).receiveResult(step(activity, KeypadScannerActivity::class.java), Activity.RESULT_OK, Intent())
        waitUntil { "Back door" in texts(activity) }

        click(activity, "Back door")
        click(activity, "Continue")
        waitFramesUntil { cloud.get("locks/L2").contains("keypad") }
        assertTrue(cloud.get("locks/L2").contains("KP-1"))
        assertFalse(cloud.get("locks/L1").contains("keypad"))
    }
}
