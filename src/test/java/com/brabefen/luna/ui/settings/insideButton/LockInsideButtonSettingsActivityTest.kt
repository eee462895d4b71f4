/*
 * Tests LockInsideButtonSettingsActivity through its view model's state. The first test opens it
 * for a lock ID with no stored record and waits for the request state to turn into Failure. The
 * second stores a lock record, puts two locks in Bluetooth reach and waits for an authorized
 * connection. It then turns the setting on through the warning dialog and checks the parameter on
 * each peripheral. Last, it checks the state that a new instance of the screen reads back.
 */
package com.brabefen.luna.ui.settings.insideButton

import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel.InsideButtonRequestState
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The inside-button screen, opened from the lock settings for one lock, looks the lock up first. */
@RunWith(RobolectricTestRunner::class)
class LockInsideButtonSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        // The manager comes from getInstance and outlives the test, so the connection factory set
        // for it is cleared here.
        manager.connectionFactory = null
    }

    @Test
    fun aLockTheAppDoesNotKnowEndsInFailure() {
        Luna.getApp().initToLevel(1)
        val intent = LockInsideButtonSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "no-such-lock")
        val activity = Robolectric.buildActivity(LockInsideButtonSettingsActivity::class.java, intent).setup().get()

        // The lookup of the unknown ID is followed through the view model's state, not through
        // anything shown on screen.
        waitUntil(200, 10) { activity.viewModel.insideButtonRequestState.value is InsideButtonRequestState.Failure }
        assertTrue(activity.viewModel.insideButtonRequestState.value is InsideButtonRequestState.Failure)
    }

    /** Turning the button on is confirmed in the warning, then written to the lock; the reopened screen reads it back. */
    @Test
    fun theButtonTurnedOnAfterTheWarningIsWrittenToTheLock() {
        val app = Luna.getApp()
        app.initToLevel(1)
        // Stored before the activity is built, so the screen's lookup of this lock finds it.
        LockData(Lock("lock-ib").apply { name = "Front"; setHouseID("house-1") }).save()
        val locks = LockPeripheralLink.twoLocksInReach(cloud, "lock-ib", "lock-ib2", "house-1")
        val scan = locks.scan
        val intent = LockInsideButtonSettingsActivity.createIntent(app, "lock-ib")
        val activity = Robolectric.buildActivity(LockInsideButtonSettingsActivity::class.java, intent).setup().get()
        // runCatching counts an exception from reading the lock too early as not yet connected,
        // and scan runs between frames so the peripheral answers.
        waitFramesUntil(step = scan) { runCatching { activity.viewModel.lock.hasAuthorizedConnection() }.getOrDefault(false) }

        // Tapping the description starts turning the button on, and the warning dialog must be
        // showing before its OK can be tapped.
        click(activity, app.getString(R.string.inside_button_setting_description))
        waitFramesUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.ok))
        waitFramesUntil(step = scan) { activity.viewModel.insideButtonRequestState.value == InsideButtonRequestState.Success }
        // A 1 on the opened lock and a 0 on the other shows that the write reached only the lock
        // the screen was opened for.
        assertEquals(listOf(1, 0), listOf(locks.opened, locks.other).map { it.getParameter("INSIDE_BUTTON_UNLOCK") })

        // A new instance built from the same intent starts from fresh state, so a true value here
        // comes from what was written earlier.
        val reopened = Robolectric.buildActivity(LockInsideButtonSettingsActivity::class.java, intent).setup().get()
        waitFramesUntil(step = scan) { reopened.viewModel.insideButtonState.value }
        assertTrue(reopened.viewModel.insideButtonState.value)
    }
}
