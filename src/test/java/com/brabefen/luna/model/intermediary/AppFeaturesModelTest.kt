/*
 * Checks that feature switches saved from a JSON config are read back through AppFeaturesModel's
 * getters. It also checks that a value of the wrong JSON kind keeps its default, and that a later
 * config replaces an earlier one. Every test saves its config through the create helper, which
 * blocks until the database's write queue has run the save, so the getters read stored data. The
 * fast-bridge test keeps an empty config and varies only the lock's capabilities.
 */
package com.brabefen.luna.model.intermediary

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.config.FlowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The feature switches the start screens read, as FirstTimeSetupActivity stores them. */
@RunWith(RobolectricTestRunner::class)
class AppFeaturesModelTest {

    @Before
    fun start() {
        Luna.getApp().initToLevel(1)
    }

    /** create() saves on the database's write queue: wait until the queue has run it. */
    private fun create(config: JsonObject) {
        AppFeaturesModel.create(config)
        val written = CountDownLatch(1)
        // An empty transaction is queued after the save; the queue runs transactions in order, so
        // its countdown means the save has run.
        FlowManager.getDatabase(IntermediaryDatabase::class.java).beginTransactionAsync { written.countDown() }.execute()
        // Fails the test if the queue has not reached the marker within five seconds.
        assertTrue(written.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun storedFeaturesAreReadBackAndALaterConfigReplacesThem() {
        create(
            JsonParser.parseString("""{"enableNewDashboard":true,"keypadSettingVersion":2,"calibrationVersion":[1,2]}""").asJsonObject
        )
        assertTrue(AppFeaturesModel.isEnableNewDashboard())
        assertEquals(AppFeaturesModel.KeypadSettingVersion.V2, AppFeaturesModel.keypadSettingVersion())
        // an unreadable number keeps its default
        assertEquals(AppFeaturesModel.LockCalibrationVersion.OLD, AppFeaturesModel.getLockCalibrationVersion())

        // An empty config sets no key, so both switches fall back to their defaults instead of
        // keeping the earlier values.
        create(JsonObject())
        assertFalse(AppFeaturesModel.isEnableNewDashboard())
        assertEquals(AppFeaturesModel.KeypadSettingVersion.OLD, AppFeaturesModel.keypadSettingVersion())
    }

    @Test
    fun fastBridgeIsOnForLaterLocksOnly() {
        create(JsonObject())
        val lock = Lock("lock-1")
        // A lock with no capabilities set reads as off.
        assertFalse(AppFeaturesModel.isLockFastBridgeEnabled(lock))
        lock.capabilities = LockCapabilities().apply { isFirstAugustLock = true }
        assertFalse(AppFeaturesModel.isLockFastBridgeEnabled(lock))
        lock.capabilities = LockCapabilities()
        assertTrue(AppFeaturesModel.isLockFastBridgeEnabled(lock))
    }
}
