/*
 * Checks LottieLockView and its animation finders. The view maps each LockStatus it is given
 * through its lockAndDoorStateAnimationFinder. With the unlock-unlatch finder, an unlock or relock
 * that follows an unlatch reads back as the latch step in between. The view runs work on its
 * animationExecutor, so one test shuts it down and another checks that its worker thread ends. The
 * standard and unlatch-only finders are also checked directly: how lock and door states combine,
 * which animation file joins two states, and which string labels a state.
 */
package com.brabefen.luna.ui.animation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.R
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState
import com.brabefen.luna.ui.animation.animationFinders.StandardLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.UnlatchOnlyLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.UnlockUnlatchLockAndDoorStateAnimationFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LottieLockViewTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun latchStepsAreShownBetweenUnlatchAndUnlock() {
        val view = LottieLockView(context, null)
        view.lockAndDoorStateAnimationFinder = UnlockUnlatchLockAndDoorStateAnimationFinder()

        view.setLockStatus(LockStatus.UNLATCHING)
        // After UNLATCHING, an UNLOCKED report reads back as UNLATCHED.
        view.setLockStatus(LockStatus.UNLOCKED)
        assertEquals(LockStatus.UNLATCHED, view.getLockStatus())
        // After that, UNLOCKING reads back as LATCHING, and the finder gives that state the
        // latching label checked below.
        view.setLockStatus(LockStatus.UNLOCKING)
        assertEquals(LockStatus.LATCHING, view.getLockStatus())
        assertEquals(
            context.getString(R.string.lock_state_latching),
            view.lockAndDoorStateAnimationFinder.getStateString(view.getLockStatus(), DoorState.CLOSED, context),
        )
        // Stops the view's executor so no animation work outlives the test.
        view.animationExecutor.shutdownNow()
    }

    @Test
    fun aLockViewLeavesNoLoadThreadRunningOnceIdle() {
        val view = LottieLockView(context, null)
        // One task captures the executor's worker thread, and the test passes only if that thread
        // ends within five seconds once nothing more is queued.
        val worker = view.animationExecutor.submit<Thread> { Thread.currentThread() }.get()
        worker.join(5_000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun eachKindOfLockShowsItsOwnStates() {
        val standard = StandardLockAndDoorStateAnimationFinder()
        // The standard finder has no unlatch step of its own, so UNLATCHING maps to UNLOCKING.
        assertEquals(LockAndDoorState.UNLOCKING, standard.getLockAndDoorState(LockStatus.UNLATCHING, DoorState.CLOSED))
        // A locked lock with the door open maps to its own combined state.
        assertEquals(LockAndDoorState.DOOR_OPEN_LOCK_CLOSED, standard.getLockAndDoorState(LockStatus.LOCKED, DoorState.OPEN))
        // The animation file for the move from closed-and-locked to unlatching.
        assertEquals("t13.json", standard.findAnimation(LockAndDoorState.DOOR_CLOSED_LOCK_CLOSED, LockAndDoorState.UNLATCHING))
        // An ajar door gives the door-ajar label even though the lock is unlocked.
        assertEquals(context.getString(R.string.lock_state_door_ajar), standard.getStateString(LockStatus.UNLOCKED, DoorState.AJAR, context))

        val unlatchOnly = UnlatchOnlyLockAndDoorStateAnimationFinder()
        // For an unlatch-only lock, UNLOCKED maps to UNLATCHED, and UNLOCKING is labelled as
        // unlatching.
        assertEquals(LockAndDoorState.UNLATCHED, unlatchOnly.getLockAndDoorState(LockStatus.UNLOCKED, DoorState.CLOSED))
        assertEquals(context.getString(R.string.lock_state_unlatching), unlatchOnly.getStateString(LockStatus.UNLOCKING, DoorState.CLOSED, context))
    }
}
