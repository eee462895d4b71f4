/*
 * Checks EntryCodeManagementOptionsViewModel against the API client. It first writes a lock policy
 * that holds only autoLockTime, then builds the view model for that lock with both repositories
 * and Dispatchers.IO. settled() polls until the state is a Success and unwraps it, so each step
 * waits for the model's work to land. The test goes through fetching, picking the external system
 * and confirming, then reads the policy back from the API.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.repository.ModuleEnrollmentRepository
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Who manages a lock's entry codes: read from the lock's policy, and a change to an outside system kept there. */
@RunWith(RobolectricTestRunner::class)
class EntryCodeManagementOptionsViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun EntryCodeManagementOptionsViewModel.settled(): EntryCodeManagementOptionsViewState {
        // Fails with the current state in the message if no Success arrives within the wait,
        // instead of with a bare cast error.
        waitUntil(300, 10) { viewState.value is ViewModelResult.Success }
        return (viewState.value as? ViewModelResult.Success)?.value ?: error("no answer: ${viewState.value}")
    }

    @Test
    fun anUnsetPolicyIsTheAppsAndHandingTheCodesOverIsKeptThenClearsThem() {
        Luna.getApp().initToLevel(2)
        val api = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // A policy with no entry-code fields lets the fetch meet a lock where that choice is
        // unset.
        runBlocking { api.updateLockPolicy("lock-e", JsonObject().apply { addProperty("autoLockTime", 30) }) }
        val model = EntryCodeManagementOptionsViewModel(
            ModuleConfigViewState.EntryCodeManagementOptions("lock-e"),
            ApplicationProvider.getApplicationContext(),
            LockPolicyRepository(api),
            ModuleEnrollmentRepository(BrabeFenAPIRestAdapter.getAPI()),
            Dispatchers.IO,
        )

        val fetched = model.settled() as EntryCodeManagementOptionsViewState.OptionFetched
        // Unset does not count as the external system, and with nothing changed, save stays off.
        assertNotEquals(EntryCodeManagementTypeOptions.EXTERNALSYSTEM, fetched.currentActive)
        assertFalse(fetched.saveEnabled)

        // Picking an option other than the current one turns save on and makes that option the
        // single active row.
        model.processItemClick(EntryCodeManagementTypeOptions.EXTERNALSYSTEM)
        val chosen = model.settled() as EntryCodeManagementOptionsViewState.OptionFetched
        assertTrue(chosen.saveEnabled)
        assertEquals(EntryCodeManagementTypeOptions.EXTERNALSYSTEM, chosen.entryCodeManagementTypes.single { it.currentActive }.option)

        // Confirming leads to SaveComplete, which carries ClearEntryCodes for the same lock as the
        // step after it.
        model.processUserConfirmation()
        val saved = model.settled() as EntryCodeManagementOptionsViewState.SaveComplete
        assertEquals(ModuleConfigViewState.ClearEntryCodes("lock-e"), saved.moduleConfigViewState)
        // Read straight from the API, so the check is on what was stored: handing the codes to an
        // outside system leaves entryCodeManagementEnabled false.
        val kept = runBlocking { api.getLockPolicyResponseCoroutines("lock-e") }
        assertTrue(kept is AuResult.Success && kept.value.entryCodeManagementEnabled == false)
    }
}
