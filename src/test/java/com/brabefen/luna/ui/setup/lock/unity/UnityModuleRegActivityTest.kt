/*
 * Exercises UnityModuleRegActivity: where it starts in its navigation graph, how it ends without a
 * lock id, how it tears down for a lock that is not saved locally, and what its registration view
 * model returns when a master PIN is uploaded. Each test builds the activity from createIntent
 * with a lock id, or null, and a boolean. Tests that need a lock first bring the app to level 1
 * and save LockData. The upload test also stores default capabilities for the lock, then fetches
 * the activity-scoped view model and calls updateEntryCode against the cloud rule.
 */
package com.brabefen.luna.ui.setup.lock.unity

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module registration opens on its registration check; without a lock there is nothing to register. */
@RunWith(RobolectricTestRunner::class)
class UnityModuleRegActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * A getter, so each use fetches the application context again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun opensOnTheRegistrationCheckOfTheLock() {
        Luna.getApp().initToLevel(1)
        // Lock lock-u is saved with its house before the activity starts, so the activity finds it
        // by the id in the intent.
        LockData(Lock("lock-u").apply { houseID = "house-u" }).save()
        val activity = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, "lock-u", false)
        ).setup().get()
        // The nav host is found by R.id.ModuleRegHostFragment; its current destination shows which
        // fragment the graph opened on.
        val nav = Navigation.findNavController(activity, R.id.ModuleRegHostFragment)
        assertEquals(R.id.unityModuleRegCheckRegistrationFragment, nav.currentDestination?.id)
    }

    @Test
    fun withoutALockTheFlowEndsAtOnce() {
        // There is no initToLevel call and no saved lock here: a null lock id alone makes the
        // activity finish during setup.
        val activity = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, null, false)
        ).setup().get()
        assertTrue(activity.isFinishing)
        // The flow ends with RESULT_OK rather than a cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** A lock the phone hasn't stored yet has nothing to register on it, and leaving its registration check closes cleanly. */
    @Test
    fun leavingTheCheckOfALockNotStoredYetClosesCleanly() {
        Luna.getApp().initToLevel(1)
        // lock-x is never saved, so the activity runs with an id that has no local LockData.
        val controller = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, "lock-x", false)
        ).setup()
        // The full lifecycle is driven to destroy, so teardown has to complete for this lock.
        controller.pause().stop().destroy()
        assertTrue(controller.get().isDestroyed)
    }

    /** The module's master PIN sent to the cloud (intent, then commit): the registration step gets the cloud's answer. */
    @Test
    fun theMasterPinsUploadAnswersWithTheCloudsResult() {
        Luna.getApp().initToLevel(1)
        LockData(Lock("lock-u").apply { houseID = "house-u" }).save()
        // Default capabilities are saved locally for lock-u before the activity starts.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("lock-u", LockCapabilities())
        val activity = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, "lock-u", true)
        ).setup().get()
        // Scoped to the activity, so this returns any instance the activity already made for this
        // class, or else a new one.
        val viewModel = ViewModelProvider(activity)[UnityModuleRegistrationViewModel::class.java]
        // A created master PIN credential for lock-u with id 9, code 123456, an empty schedule and
        // the master PIN user.
        val masterPin = Credential(
            id = 9, type = CredentialType.PIN, status = EntryCodeState.CREATED, code = "123456",
            schedule = EntryCodeSchedule(), user = EntryCodeUser.createMasterPinUser(), lockId = "lock-u"
        )
        // updateEntryCode suspends, so runBlocking waits for the cloud's answer.
        val result = runBlocking { viewModel.updateEntryCode(masterPin) }
        // result.toString() is the failure message, so a Failure shows its content.
        assertTrue(result.toString(), result is AuResult.Success)
    }
}
