/*
 * View model for the scheduled-unlock settings of one lock, created through a Hilt assisted
 * factory that passes the lock id. It reuses the base scheduled-action view model with
 * ScheduledUnlock, working on its shared lock, UI state and loadBeScheduledAction.
 * updateLockDbInfo reads the stored lock, refreshes it through the repository, stores the result
 * and then reloads the schedule when the lock has a bridge.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.viewModel

import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.quabevan.model.data.capabilities.AutoLockCapability
import com.brabefen.luna.model.capability.supportsUnlockAndUnlatch
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.data.ScheduledActionRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.ScheduledActionDto

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = UnLockAtATimeViewModelFactory::class)
class UnLockAtATimeViewModel @AssistedInject constructor(
    @IODispatcher val mDispatcher: CoroutineDispatcher,
    val mLockRepository: LockRepository,
    val mScheduledActionRepository: ScheduledActionRepository,
    @Assisted val mLockId: String,
) : BaseScheduledActionViewModel(mDispatcher, mScheduledActionRepository, mLockRepository, mLockId,
    ScheduledActionDto.ScheduledUnlock
) {

    companion object {
        private val logger = LoggerFactory.getLogger(UnLockAtATimeViewModel::class.java)
    }

    /**
     * False when the lock has no capabilities; otherwise supportsUnlockAndUnlatch decides.
     */
    fun needsAdditionalAutoUnlockInfo(): Boolean {
        return this.lock.capabilities?.supportsUnlockAndUnlatch() ?: false
    }

    fun onErrorStateButtonClick() {
        _uiState.update { BaseScheduledActionUIState.ClearErrorState }
        // The error state is cleared first; the schedule is reloaded only if the error did not
        // come from updating the schedule and the lock has a bridge.
        if (!this.isUpdateScheduleError && lock.hasBridge()) {
            loadBeScheduledAction()
        }
    }

    fun reloadScheduleIfBridged() {
        if (lock.hasBridge()) {
            loadBeScheduledAction()
        }
    }

    fun supportsAutoLock(): Boolean {
        // False when either capabilities or its autoLock list is null.
        return this.lock.capabilities?.autoLock?.contains(AutoLockCapability.SCHEDULED) ?: false
    }

    fun updateLockDbInfo() {
        viewModelScope.launch(dispatcher) {
            val dbLock = this@UnLockAtATimeViewModel.lockRepository.lockFromDB(this@UnLockAtATimeViewModel.mLockId)
            dbLock?.let {
                // On success the refreshed lock replaces the current one; on error the stored copy
                // is used instead.
                val disposable = this@UnLockAtATimeViewModel.lockRepository.updateLockInfo(it)
                    .subscribe({
                        this@UnLockAtATimeViewModel.lock = it
                        this@UnLockAtATimeViewModel.reloadScheduleIfBridged()
                    }, {
                        this@UnLockAtATimeViewModel.lock = dbLock
                        this@UnLockAtATimeViewModel.reloadScheduleIfBridged()
                    })
                // Suspends until viewModelScope is cancelled, so the subscription is disposed when
                // the view model is cleared.
                try {
                    awaitCancellation()
                } finally {
                    disposable.dispose()
                }
            } ?: run {
                // With no stored lock, nothing is subscribed and the UI moves to
                // ErrorInitializingLock.
                logger.error("Failed to fetch Lock from Local DB")
                _uiState.update { BaseScheduledActionUIState.ErrorInitializingLock }
            }
        }
    }
}
