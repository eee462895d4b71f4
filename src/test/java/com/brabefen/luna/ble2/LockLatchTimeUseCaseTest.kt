/*
 * Checks that the latch time for a lock is the default until the owner's policy on the cloud
 * rule's server sets latchTime, and the policy value after that.
 */
package com.brabefen.luna.ble2

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonObject
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The latch time the live stream and lock screen animate: the owner's policy, else the default. */
@RunWith(RobolectricTestRunner::class)
class LockLatchTimeUseCaseTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun thePolicyLatchTimeWinsAndWithoutPolicyOrLinkTheDefaultIsUsed() = runBlocking {
        // Brings the app up far enough for the Hilt entry point used below.
        Luna.getApp().initToLevel(1)
        val lock = Lock("lock-1")
        // The use case gets the runBlocking scope, so its work finishes inside this test.
        val useCase = LockLatchTimeUseCase(this)
        assertEquals(LockLatchTimeUseCase.DEFAULT_LATCH_TIME_SECONDS, useCase.getLockLatchTime(lock))

        // The policy is written through the app's own API client, taken from the use case's entry
        // point, so the next lookup reads 8 back from the cloud.
        EntryPointAccessors.fromApplication(Luna.getApp(), LockLatchTimeUseCase.Dependencies::class.java)
            .brabeFenAPIClientWrapper().updateLockPolicy("lock-1", JsonObject().apply { addProperty("latchTime", 8) })
        assertEquals(8, useCase.getLockLatchTime(lock))
    }
}
