package com.brabefen.luna.ui.animation.animationFinders

/** A lock that can both unlock its bolt and pull its latch: every bolt and latch step is shown. */
class UnlockUnlatchLockAndDoorStateAnimationFinder : LockAndDoorStateAnimationFinder
