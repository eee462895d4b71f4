/*
 * Chooses the animation finder for a lock in two steps. First it picks a base finder from the
 * lock's unlatch capabilities or, failing those, from the device type derived from the serial
 * number. Then it puts at most one wrapper around it for Shabbat mode or manual-lock behaviour.
 * getAnimationFinderFor is the shortcut that works from a Lock's capabilities alone.
 */
package com.brabefen.luna.ui.main.house.lock

import com.brabefen.luna.constants.DeviceType
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.capability.supportsUnlatchOnly
import com.brabefen.luna.model.capability.supportsUnlockAndUnlatch
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.OpenerLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.RequiresManualLockLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.ShabbatModeLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.StandardLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.StatelessOpenerLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.UnlatchOnlyLockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.UnlockUnlatchLockAndDoorStateAnimationFinder

fun getAnimationFinderBy(
    capabilities: LockCapabilities?,
    serialNumber: String? = null
): LockAndDoorStateAnimationFinder {
    LockAndDoorStateAnimationFinder.LOG.debug("getAnimationFinderBy ${capabilities?.hostHardwareLockInfo}")
    // Branches are tried in order, so a lock that supports both unlock-and-unlatch and
    // unlatch-only gets the unlock-unlatch finder; null capabilities fail both checks and fall
    // through to the serial-number tests.
    var localAnimationFinder = when {
        capabilities?.supportsUnlockAndUnlatch() == true -> UnlockUnlatchLockAndDoorStateAnimationFinder()
        capabilities?.supportsUnlatchOnly() == true -> UnlatchOnlyLockAndDoorStateAnimationFinder()
        DeviceType.fromSerialNumber(serialNumber) == DeviceType.SAHARA -> StatelessOpenerLockAndDoorStateAnimationFinder()
        DeviceType.fromSerialNumber(serialNumber) == DeviceType.KALAHARI -> OpenerLockAndDoorStateAnimationFinder()
        else -> {
            LockAndDoorStateAnimationFinder.LOG.info("getAnimationFinderBy falling back to StandardLockAndDoorStateAnimationFinder")
            StandardLockAndDoorStateAnimationFinder()
        }
    }

    // Only the first matching flag wraps the base finder: with both Shabbat mode and manual lock
    // set, just the Shabbat wrapper is applied, and warnBeforeLocking uses the same wrapper as
    // requiresManualLock.
    localAnimationFinder = when {
        capabilities?.supportsShabbatMode == true -> ShabbatModeLockAndDoorStateAnimationFinder(localAnimationFinder)
        capabilities?.requiresManualLock == true -> RequiresManualLockLockAndDoorStateAnimationFinder(
            localAnimationFinder
        )
        capabilities?.warnBeforeLocking == true -> RequiresManualLockLockAndDoorStateAnimationFinder(
            localAnimationFinder
        )
        else -> localAnimationFinder
    }

    return localAnimationFinder
}

/**
 * No serial number is passed, so serialNumber stays at its default of null here.
 */
fun getAnimationFinderFor(lock: Lock): LockAndDoorStateAnimationFinder = getAnimationFinderBy(lock.capabilities)
