package com.brabefen.luna.ui.setup.lock.unity

import dagger.assisted.AssistedFactory

/** Makes the [UnityModuleRegInstructionsViewModel] for its given arguments. */
@AssistedFactory
interface UnityModuleRegInstructionsFactory {
    fun create(
        lockId: String?,
        clearExistingEntryCode: Boolean
    ): UnityModuleRegInstructionsViewModel
}
