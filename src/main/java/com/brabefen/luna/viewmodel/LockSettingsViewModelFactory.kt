package com.brabefen.luna.viewmodel

import android.content.res.Resources
import com.brabefen.luna.ble2.ManagedLockConnection
import dagger.assisted.AssistedFactory

/** Makes the lock settings view model for one lock, with the screen's resources and its own lock connection. */
@AssistedFactory
interface LockSettingsViewModelFactory {
    fun create(lockId: String, source: Resources, managedLockConnection: ManagedLockConnection): LockSettingsViewModel
}
