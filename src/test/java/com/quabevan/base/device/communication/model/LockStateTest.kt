/*
 * Maps lock status text and protocol enum values to the app's LockState and DoorState. decode
 * accepts several spellings of one state, and convert maps protocol values, including unrecognised
 * ones, onto the app's enums.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.ble2.proto.DoorState as ProtoDoorState
import com.quabevan.ble2.proto.LockState as ProtoLockState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lock's status words and protocol states as the lock screens see them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockStateTest {

    @Test
    fun statusWordsDecodeToLockStates() {
        // Both the prefixed protocol word and plain lower-case words decode to the same states.
        assertEquals(LockState.Locked, LockState.decode("kAugLockState_Locked"))
        assertEquals(LockState.Unlocked, LockState.decode("unlocked"))
        assertEquals(LockState.Secure, LockState.decode("secure"))
        assertEquals(LockState.NoMasterCode, LockState.decode("Master code not set"))
        // NoMasterCode counts as non-fatal, while NotHanded does not.
        assertTrue(LockState.NoMasterCode.isNonFatalError)
        assertFalse(LockState.NotHanded.isNonFatalError)
        // A word the app does not know is read as Unknown instead of failing the status.
        assertEquals(LockState.Unknown, LockState.decode("half-open"))
    }

    @Test
    fun protocolStatesMapToLockAndDoorStates() {
        assertEquals(LockState.Unlatched, ProtoLockState.Unlatched.convert())
        // An unrecognised protocol value and the protocol's own UNKNOWN both become
        // LockState.Unknown.
        assertEquals(LockState.Unknown, ProtoLockState.Unrecognized.convert())
        assertEquals(LockState.Unknown, ProtoLockState.UNKNOWN.convert())
        assertEquals(DoorState.Ajar, ProtoDoorState.AJAR.convert())
        assertEquals(DoorState.Closed, ProtoDoorState.CLOSED.convert())
    }
}
