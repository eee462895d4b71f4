/*
 * Assisted factory that builds a MatterViewModel from a lock id and an open lock connection.
 */
package com.brabefen.luna.ui.settings.matter.viewmodel

import com.brabefen.luna.ble2.ManagedLockConnection
import dagger.assisted.AssistedFactory

@AssistedFactory
interface MatterViewModelFactory {
    fun create(lockId: String, managedLockConnection: ManagedLockConnection): MatterViewModel
}
