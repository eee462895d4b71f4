package com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel

/**
 * The auto-lock setting the lock reports: whether it locks at once, its delay in seconds, and
 * whether the screen asks about the door state (timed auto-lock without the door sensor).
 */
data class AutoLockInfoData(
    val instantEnabled: Boolean,
    val autoLockDuration: Int,
    val showDialog: Boolean,
)
