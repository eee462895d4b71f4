package com.brabefen.luna.ui.animation.animationFinders

/** The finder of a lock that must be locked by hand (or warns first): it shows the lock as [finder] does. */
class RequiresManualLockLockAndDoorStateAnimationFinder(
    finder: LockAndDoorStateAnimationFinder,
) : LockAndDoorStateAnimationFinder by finder
