/*
 * Dagger assisted factory: callers pass the lock id and connection that each RingtoneViewModel is
 * built with.
 */
package com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel

import com.brabefen.luna.ble2.ManagedLockConnection
import dagger.assisted.AssistedFactory

@AssistedFactory
interface RingtoneViewModelFactory {
    fun create(lockId: String, lockConnection: ManagedLockConnection): RingtoneViewModel
}
