package com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel

/** The auto-lock screen's own states, beside the scheduled-action states it shares. */
sealed class LockAtATimeViewState : BaseScheduledActionViewModel.BaseScheduledActionUIState() {
    /** The lock has auto-lock set (no lock-at-a-time schedule): its setting. */
    data class AutoLockInfoViewState(val autoLockInfoData: AutoLockInfoData) : LockAtATimeViewState()
}
