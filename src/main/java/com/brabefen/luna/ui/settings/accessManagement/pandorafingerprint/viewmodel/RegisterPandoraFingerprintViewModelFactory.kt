/*
 * Dagger assisted-injection factory that builds RegisterPandoraFingerprintViewModel from values
 * supplied at runtime.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel

import com.brabefen.luna.model.SetupResourcesResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface RegisterPandoraFingerprintViewModelFactory {
  fun create(@Assisted("userId") userId: String, @Assisted("lockId") lockId: String?, @Assisted("inviteeFirstName")
  inviteeFirstName: String?, @Assisted("inviteeLastName") inviteeLastName: String?, setupResourcesResponse:
  SetupResourcesResponse?, fromSetup: Boolean?): RegisterPandoraFingerprintViewModel
}
