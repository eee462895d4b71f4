/*
 * Checks that LockPolicyRepository changes only the settings each call names. Two calls each
 * change part of lock L1's policy, and reading it back shows all three values, so neither call
 * reset what it left out.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.model.policies.UpdateLockPolicyRequest
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.valueOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A policy change sends only the settings it names; the others stay as the cloud holds them. */
@RunWith(RobolectricTestRunner::class)
class LockPolicyRepositoryTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aChangeKeepsTheSettingsItDoesNotName() = runBlocking {
        val repository = LockPolicyRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()))
        // The async form takes name-value pairs, here two settings with -1 for the motion trigger
        // time.
        repository.updateLockPolicyAsync("L1", arrayOf("hideEntryCodes" to true, "motionDetectionEventTriggerTime" to -1))
        // This request names only latchTime.
        repository.updateLockPolicy("L1", UpdateLockPolicyRequest(latchTime = 30))

        // valueOrNull()!! fails the test if the read is a Failure.
        val policy = repository.getLockPolicy("L1").valueOrNull()!!
        assertEquals(30, policy.latchTime)
        assertTrue(policy.hideEntryCodes)
        // The -1 set by the first call survives the second.
        assertEquals(-1, policy.motionDetectionEventTriggerTime)
    }
}
