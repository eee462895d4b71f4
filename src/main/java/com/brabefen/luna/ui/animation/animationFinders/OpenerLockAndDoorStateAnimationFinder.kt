package com.brabefen.luna.ui.animation.animationFinders

/** A door opener that also reports a bolt: its bolt and its opening (the latch steps) are shown. */
class OpenerLockAndDoorStateAnimationFinder : LockAndDoorStateAnimationFinder
