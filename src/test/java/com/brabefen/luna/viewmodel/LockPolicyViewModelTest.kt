/*
 * Writes a lock policy to the rule's cloud through BrabeFenAPIClientWrapper, builds
 * LockPolicyViewModel for the same lock id, and reads its LiveData fields once they are filled. It
 * then changes the latch time. It checks both the LiveData and a fresh cloud read, so the change
 * must reach the server and not only the screen state.
 */
package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock's policy screen state comes from the cloud, and a change the user makes is kept there. */
@RunWith(RobolectricTestRunner::class)
class LockPolicyViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /** The first value that [accept] takes, once the main thread has run what the calls posted. */
    private fun <T> LiveData<T>.awaitValue(accept: (T) -> Boolean = { true }): T {
        // A null value makes the check false, so the wait keeps polling until a value passes
        // accept.
        waitUntil(200, 10) { value?.let(accept) == true }
        // If the wait runs out without an accepted value, this throws an AssertionError, so a
        // timeout reads as a failed assertion.
        return value?.takeIf(accept) ?: throw AssertionError("No value came")
    }

    @Test
    fun theCloudsPolicyIsShownAndANewLatchTimeIsKept() {
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // Only hideEntryCodes is written. The checks below expect secure mode to read false and
        // latch time to come back as a Failure.
        runBlocking { wrapper.updateLockPolicy("L1", JsonObject().apply { addProperty("hideEntryCodes", true) }) }

        val viewModel = LockPolicyViewModel("L1", wrapper)

        assertEquals(AuResult.Success(true), viewModel.hideEntryCodeEnabled.awaitValue())
        assertEquals(AuResult.Success(false), viewModel.secureModeEnabled.awaitValue())
        assertTrue(viewModel.latchTime.awaitValue() is AuResult.Failure)

        viewModel.updateLatchTime(5)

        // The filter skips the Failure that latchTime still holds from loading, so the wait ends
        // only when the update has landed.
        assertEquals(AuResult.Success(5), viewModel.latchTime.awaitValue { it is AuResult.Success })
        // The policy is fetched again from the cloud to prove that the update was stored there.
        assertEquals(5, runBlocking { (wrapper.getLockPolicyResponseCoroutines("L1") as AuResult.Success).value.latchTime })
    }
}
