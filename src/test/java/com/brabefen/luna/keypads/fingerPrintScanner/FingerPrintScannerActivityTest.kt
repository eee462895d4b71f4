/*
 * Opens the keypad fingerprint screen the way the keypad setup does, for a stored user, lock and
 * keypad, then checks its two buttons. open sets a token in LunaConfig, brings the app to level 1
 * and stores the current user. It then saves a lock whose JSON carries a keypad, builds the
 * activity and waits for the intro heading. The test uses two separate instances: one follows the
 * setup button to the consent text, and the other skips and must finish with RESULT_OK.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.keypads.setupFlows.KeypadSetupDataProvider
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.KeypadData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keypad's fingerprint step, as the keypad setup opens it for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class FingerPrintScannerActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() = User.setCurrentUser(null)

    private fun open(): FingerPrintScannerActivity {
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        // The user is written to the database as well as set as current.
        User.setCurrentUser(User("u1").also { it.writeToDB() })
        // As the sync keeps them: the lock and its keypad.
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"lock-1","LockName":"Front door","users":{"u1":{"UserType":"superuser"}},"keypad":{"_id":"keypad-1","serialNumber":"KP-7"}}"""
        ).asJsonObject)
        LockData(lock).save()
        // The keypad saved here is the one parsed from the lock's JSON, so its id keypad-1 matches
        // the one given to the provider.
        KeypadData(lock.keypad).save()
        // The provider refers to lock-1 and keypad-1, the ids just saved.
        val provider = KeypadSetupDataProvider("lock-1", null, null, "keypad-1", "house-1", "Front door")
        val intent = FingerPrintScannerActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "u1", SetupResourcesResponse(deviceBrandedImageURL = "https://example.invalid/keypad.png"), provider, true, null
        )
        val activity = Robolectric.buildActivity(FingerPrintScannerActivity::class.java, intent).setup().get()
        // Returns only once the intro heading is rendered, so the buttons the test clicks are on
        // screen.
        waitUntil { activity.getString(R.string.Fgp_Setup_Intro_Heading) in texts(activity.window.decorView) }
        return activity
    }

    @Test
    fun settingUpLeadsTheUserToTheConsentAndSkippingContinuesTheKeypadSetup() {
        val activity = open()
        click(activity.window.decorView, activity.getString(R.string.Fgp_Setup_Intro_Setup_Button))
        waitUntil { activity.getString(R.string.fingerprint_gdpr_consent_text) in texts(activity.window.decorView) }
        assertTrue(activity.getString(R.string.fingerprint_gdpr_consent_text) in texts(activity.window.decorView))

        // A second, separate instance, so the skip path starts from the intro again.
        val skipping = open()
        click(skipping.window.decorView, skipping.getString(R.string.skip_button))
        // Skipping reports RESULT_OK back to the caller and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(skipping).resultCode)
        assertTrue(skipping.isFinishing)
        // The first instance is finished only now, after both paths have been checked.
        activity.finish()
    }
}
