package com.brabefen.luna.ui.setup.lock.unity

import dagger.assisted.AssistedFactory

/** Makes the [UnityModuleRegistrationViewModel] for its given arguments. */
@AssistedFactory
interface UnityModuleRegistrationViewModelFactory {
    fun create(
        lockId: String?,
        clearExistingEntryCodes: Boolean
    ): UnityModuleRegistrationViewModel
}
