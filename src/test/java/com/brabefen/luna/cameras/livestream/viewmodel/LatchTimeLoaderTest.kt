/*
 * Tests loading the lock a camera is paired with into the live stream. A camera without a lock id
 * leaves the screen without a lock. A camera linked to a stored lock shows that lock on both the
 * screen state and the view model. With no hub or bridge stored, there is no remote link and the
 * lock reads as bridge-offline. The stored row is deleted in a finally block.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live stream shows the lock its camera is paired with, once the stored lock is loaded. */
@RunWith(RobolectricTestRunner::class)
class LatchTimeLoaderTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aPairedStoredLockIsShownAndAnUnpairedCameraShowsNone() = runBlocking {
        Luna.getApp().initToLevel(1)
        // Stored locally, because the loader reads the paired lock from the stored rows.
        val stored = LockData(Lock(JsonParser.parseString("""{"LockID":"L9","LockName":"Front"}""").asJsonObject))
        stored.save()
        // The finally block removes the row even when an assertion fails, so later tests don't see
        // lock L9.
        try {
            val vm = liveStreamViewModel()
            // A doorbell built from only an id carries no lock id, so no lock is shown.
            LatchTimeLoader(vm, Doorbell("cam-1"))()
            assertNull(vm.screenState.value.lock)

            // The DTO links the camera to L9; invoking the loader looks that lock up.
            LatchTimeLoader(vm, Doorbell(DoorbellDto("cam-1", "cam-1", null, lockID = "L9")))()
            val shown = vm.screenState.value
            assertEquals("L9", shown.lock?.id)
            // The lock is kept on the view model as well as on the screen state.
            assertEquals("L9", vm.lock?.id)
            // No hub or bridge: no remote link, and the lock reads as offline.
            assertFalse(shown.hasConnectedLock)
            assertTrue(shown.lockStatus?.isBridgeOffline == true)
        } finally {
            stored.delete()
        }
    }
}
