/*
 * Checks LockCapabilities in three forms: parsed from cloud JSON, written to and read back from
 * the DBFlow model database, and as seen through a Lock together with its owner check. It also
 * checks that a null cloud object, and an autoLock set holding only NONE, read as unsupported.
 */
package com.brabefen.luna.model.capability

import com.brabefen.luna.Luna
import com.brabefen.luna.database.ModelDatabase
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.capabilities.LockCapabilitiesData
import com.brabefen.luna.model.intermediary.capabilities.LockCapabilitiesData_Table
import com.google.gson.JsonParser
import com.quabevan.model.data.capabilities.AutoLockCapability
import com.quabevan.model.data.capabilities.Calibration
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A lock's capabilities as the cloud sends them, and as they come back from the database. */
@RunWith(RobolectricTestRunner::class)
class LockCapabilitiesTest {

    /**
     * The test expects concurrentBLE 2 to allow multiple BLE connections. hostHardware.lock
     * carries the firmware host-hardware id as a hex string.
     */
    private val cloudLock = JsonParser.parseString(
        """{"standalone":true,"concurrentBLE":2,"calibrationType":"multiTurn","autoLock":["timed"],
           "hostHardware":{"lock":{"fwhhID":"0x1A","unlatch":true,"unlatchOnly":true}}}"""
    ).asJsonObject

    @Test
    fun cloudCapabilitiesSurviveTheDatabase() {
        // The save and query below go through the DBFlow model database, so the app is first
        // brought to start-up level 1.
        Luna.getApp().initToLevel(1)
        val fromCloud = LockCapabilities.Builder().fromAPI(cloudLock).build()
        assertTrue(fromCloud.canPairMultipleBleConnections())
        assertTrue(fromCloud.supportsUnlatchOnly())
        // The hex string 0x1A is expected to parse to 26.
        assertEquals(26, fromCloud.hostHardwareLockInfo!!.firmwareHostHardwareID)

        // saveSync writes the row on the calling thread, so the query right after it finds the
        // row.
        LockCapabilitiesData.toDB("lock-1", fromCloud).saveSync(FlowManager.getDatabase(ModelDatabase::class.java))
        val row = SQLite.select().from(LockCapabilitiesData::class.java)
            .where(LockCapabilitiesData_Table.LockID_LockID.eq("lock-1")).querySingle()!!
        // The read-back checks cover standalone, calibration, auto-lock and unlatch-only, but not
        // the BLE count or the host-hardware id.
        val stored = LockCapabilities.Builder().fromDB(row).build()
        assertTrue(stored.standalone)
        assertEquals(Calibration.MULTI_TURN, stored.calibrationType)
        assertTrue(stored.isAutoLockEnabled())
        assertTrue(stored.supportsUnlatchOnly())
    }

    @Test
    fun lockCredentialChecksFollowItsCapabilitiesAndOwner() {
        val lock = Lock("lock-1")
        // A Lock made from an id alone, with no capabilities assigned, reports no entry-code
        // support.
        assertFalse(lock.supportsEntryCodes())
        lock.capabilities = LockCapabilities.Builder().fromAPI(
            JsonParser.parseString("""{"supportsPinCodes":true,"supportsFingerprintOnlyAccess":true}""").asJsonObject
        ).build()
        assertTrue(lock.supportsEntryCodes())
        assertTrue(lock.supportsFingerprintOnlyAccess())
        assertFalse(lock.supportsFace())
        // The lock has no user list, so ownership here comes from each user's own access entry for
        // lock-1.
        val owner = User("user-1").apply { setLockAccess("lock-1", User.ACCESS_OWNER) }
        val guest = User("user-2").apply { setLockAccess("lock-1", User.ACCESS_GUEST) }
        assertTrue(lock.hasOwner(owner))
        assertFalse(lock.hasOwner(guest))
    }

    @Test
    fun absentCapabilitiesReadAsUnsupported() {
        // fromAPI accepts null and builds a capabilities object with every checked feature off.
        val none = LockCapabilities.Builder().fromAPI(null).build()
        assertFalse(none.canPairMultipleBleConnections())
        assertFalse(none.isAutoLockEnabled())
        assertFalse(none.supportsUnlockAndUnlatch())
        // NONE in the set counts as no auto-lock; a real mode such as timed, as in the first test,
        // is what enables it.
        val onlyNone = LockCapabilities().apply { autoLock = setOf(AutoLockCapability.NONE) }
        assertFalse(onlyNone.isAutoLockEnabled())
    }
}
