package com.brabefen.luna.ui.animation.animationFinders

/** The finder of a lock that supports Shabbat mode: it shows the lock as [finder] does. */
class ShabbatModeLockAndDoorStateAnimationFinder(
    finder: LockAndDoorStateAnimationFinder,
) : LockAndDoorStateAnimationFinder by finder
