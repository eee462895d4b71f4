/*
 * Assisted-injection factory that builds a LockIntegrationModeViewModel for the integrated lock's
 * id.
 */
package com.brabefen.luna.ui.main.house.lock.integrationMode

import dagger.assisted.AssistedFactory

@AssistedFactory
interface LockIntegrationModeViewModelFactory {
    fun create(integratedLockID: String): LockIntegrationModeViewModel
}
