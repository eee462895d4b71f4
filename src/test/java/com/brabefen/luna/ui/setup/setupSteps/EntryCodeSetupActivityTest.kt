package com.brabefen.luna.ui.setup.setupSteps

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import org.junit.After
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

/** A device's entry code setup, as the keypad and module setups open it: its intro, and skipping the code. */
@RunWith(RobolectricTestRunner::class)
class EntryCodeSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
    }

    @After
    fun tearDown() = User.setCurrentUser(null)

    private fun start(fromSetupFlow: Boolean): Activity {
        val intent = EntryCodeSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "K2TEST0001", "lock-1", isFromSetupFlow = fromSetupFlow
        )
        return Robolectric.buildActivity(EntryCodeSetupActivity::class.java, intent).setup().get()
    }

    private fun skip(activity: Activity) {
        val skip = activity.getString(R.string.skip_button)
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (skip in texts(activity)) return click(activity.window.decorView, skip)
            Thread.sleep(5)
        }
        throw AssertionError("the intro never showed: ${texts(activity)}")
    }

    @Test
    fun skippingOutsideASetupTellsTheOpenerNoCodeWasMade() {
        val activity = start(fromSetupFlow = false)
        skip(activity)
        assertTrue(activity.isFinishing)
        assertEquals(EntryCodeSetupActivity.FAILED_CREATE_ENTRY_CODE, shadowOf(activity).resultCode)
    }

    @Test
    fun skippingWithinASetupLetsTheSetupGoOn() {
        val activity = start(fromSetupFlow = true)
        skip(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("ACTIVITY_REQUEST_CODE", 0))
    }
}
