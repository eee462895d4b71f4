/*
 * Checks the tamper notification settings against lock policies held in the cloud rule. The first
 * test writes a policy holding only tamperDoorForcedOpen, opens the activity and checks the
 * Success state from its view model. It then changes one setting and reads the policy back from
 * the cloud. The second test opens a lock with no policy and expects Error. settled waits until
 * the view state leaves Processing and returns it.
 */
package com.brabefen.luna.ui.settings.tamperNotifications

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.tamperNotifications.view.LockTamperNotificationsSettingsActivity
import com.brabefen.luna.ui.settings.tamperNotifications.viewModel.LockTamperNotificationsViewModel
import com.brabefen.luna.ui.settings.tamperNotifications.viewModel.LockTamperNotificationsViewModel.ViewState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock settings open the tamper notifications: the lock policy's settings are shown and a change is kept in the cloud. */
@RunWith(RobolectricTestRunner::class)
class LockTamperNotificationsSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun LockTamperNotificationsViewModel.settled(): ViewState {
        // Any state other than Processing ends the wait, so callers cast or type-check the result
        // to tell Success from Error.
        waitUntil(300, 10) { viewState.value !is ViewState.Processing }
        return viewState.value
    }

    @Test
    fun thePolicysTamperSettingsAreShownAndAChangeIsKept() {
        Luna.getApp().initToLevel(1)
        val api = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // The policy is written before the activity starts, through the same client used later to
        // read it back.
        runBlocking { api.updateLockPolicy("lock-t", JsonObject().apply { addProperty("tamperDoorForcedOpen", true) }) }

        val intent = LockTamperNotificationsSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-t")
        val activity = Robolectric.buildActivity(LockTamperNotificationsSettingsActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(activity)[LockTamperNotificationsViewModel::class.java]
        // The screen asks for the policy when its content is first drawn, which the test may not wait for.
        model.getLockPolicies()

        val shown = model.settled() as ViewState.Success
        assertEquals(true, shown.lockPolicyResponse.tamperDoorForcedOpen)
        // A setting the policy never had reads as null, not false.
        assertEquals(null, shown.lockPolicyResponse.tamperTooManyUnlockAttempts)

        model.updateLockPolicies(tamperTooManyUnlockAttempts = true)
        val updated = model.settled() as ViewState.Success
        assertEquals(true, updated.lockPolicyResponse.tamperTooManyUnlockAttempts)
        // Read from the cloud rather than from the view model. Both flags being true shows the
        // change was merged with the earlier setting instead of replacing the policy.
        val kept = runBlocking { api.getLockPolicyResponseCoroutines("lock-t") }
        // Checks for AuResult.Success before reading value; any other result fails the assert.
        assertTrue(kept is AuResult.Success && kept.value.tamperDoorForcedOpen == true && kept.value.tamperTooManyUnlockAttempts == true)
    }

    @Test
    fun aLockWithoutAPolicyShowsTheError() {
        Luna.getApp().initToLevel(1)
        // No policy was written for lock-none, so the load fails and the view state ends in Error.
        val intent = LockTamperNotificationsSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-none")
        val activity = Robolectric.buildActivity(LockTamperNotificationsSettingsActivity::class.java, intent).setup().get()

        val model = ViewModelProvider(activity)[LockTamperNotificationsViewModel::class.java]
        model.getLockPolicies()

        assertTrue(model.settled() is ViewState.Error)
    }
}
