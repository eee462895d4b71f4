package com.brabefen.luna.ui.common.dashboard

import android.content.Context
import androidx.lifecycle.ViewModel
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The status line of each favourite lock card, by lock id, as the lock's finder words its last remote status. */
@HiltViewModel
class LockStatusTextViewModel @Inject constructor() : ViewModel() {

    private val texts = mutableMapOf<String, MutableStateFlow<String>>()

    /** The lock's status line; empty until a status has come. */
    fun getLockStatusText(lockID: String): StateFlow<String> = flowOf(lockID)

    fun updateLockStatusText(status: RemoteLockStatus, finder: LockAndDoorStateAnimationFinder, context: Context) {
        flowOf(status.lockID ?: "").value = finder.getStateString(status.lockState, status.doorState, context)
    }

    /** Forgets the lock's line once its card is gone, so a card shown later starts from an empty line. */
    fun stopTimer(lockID: String) {
        texts.remove(lockID)
    }

    private fun flowOf(lockID: String) = texts.getOrPut(lockID) { MutableStateFlow("") }
}
