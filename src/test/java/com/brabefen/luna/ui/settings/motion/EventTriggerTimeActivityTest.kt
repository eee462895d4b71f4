/*
 * Checks how the event trigger time screen reads a lock's motion detection time from the lock
 * policy, and what it does when a save fails. openFor writes the policy to the cloud through the
 * API client before the activity exists, so the first load reads it. It then creates the activity,
 * fetches its view model and collects uiState in the view model's own scope. That keeps the
 * state's value moving even though the screen itself is never shown. settled polls that state
 * until a predicate holds and returns the value read then.
 */
package com.brabefen.luna.ui.settings.motion

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.motion.EventTriggerTimeUiState.Normal
import com.brabefen.luna.ui.settings.motion.EventTriggerTimeUiState.Normal.SaveState
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock settings open the event trigger time: the policy's time is chosen, and a save that fails goes back to it. */
@RunWith(RobolectricTestRunner::class)
class EventTriggerTimeActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun openFor(lockId: String, policy: JsonObject): EventTriggerTimeViewModel {
        Luna.getApp().initToLevel(2)
        val api = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // runBlocking waits for the suspend call, so the policy is in the cloud before the screen
        // loads.
        runBlocking { api.updateLockPolicy(lockId, policy) }
        val intent = EventTriggerTimeActivity.createIntent(ApplicationProvider.getApplicationContext(), lockId)
        // Created, not shown: the loading screen's spinner would keep the main looper drawing.
        val activity = Robolectric.buildActivity(EventTriggerTimeActivity::class.java, intent).create().get()
        // ViewModelProvider returns the instance stored for this activity, so the test drives the
        // same model the screen uses.
        val model = ViewModelProvider(activity)[EventTriggerTimeViewModel::class.java]
        model.uiState.launchIn(model.viewModelScope)
        return model
    }

    private fun EventTriggerTimeViewModel.settled(until: (EventTriggerTimeUiState) -> Boolean): EventTriggerTimeUiState {
        waitUntil(300, 10) { until(uiState.value) }
        // Returns the value read after the wait: either the state that satisfied until, or
        // whatever came last.
        return uiState.value
    }

    @Test
    fun thePolicysTimeIsChosenAndAFailedSaveGoesBackToIt() {
        // A time of 10 in the policy reads as On(10), with no save pending.
        val model = openFor("lock-m", JsonObject().apply { addProperty("motionDetectionEventTriggerTime", 10) })
        assertEquals(
            Normal(EventTriggerStatus.On(10), SaveState.None),
            model.settled { it !is EventTriggerTimeUiState.Loading }
        )

        // The lock has no camera to take the setting, so the save fails.
        model.onSelectedChanged(EventTriggerStatus.Off)
        // Selecting Off does not stick. The state returns to the policy's On(10) with saveState
        // Failed.
        assertEquals(
            Normal(EventTriggerStatus.On(10), SaveState.Failed),
            model.settled { it is Normal && it.saveState == SaveState.Failed }
        )
    }

    @Test
    fun minusOneReadsAsOffAndAPolicyWithoutTheTimeFailsToLoad() {
        // A value of -1 maps to Off, not to On(-1).
        val off = openFor("lock-off", JsonObject().apply { addProperty("motionDetectionEventTriggerTime", -1) })
        assertEquals(Normal(EventTriggerStatus.Off, SaveState.None), off.settled { it !is EventTriggerTimeUiState.Loading })

        // This policy has only autoLockTime and no trigger time, so the screen reaches LoadFailed
        // rather than a default. Each call uses its own lock id, so the policies never mix.
        val unset = openFor("lock-unset", JsonObject().apply { addProperty("autoLockTime", 30) })
        assertEquals(EventTriggerTimeUiState.LoadFailed, unset.settled { it !is EventTriggerTimeUiState.Loading })
    }
}
