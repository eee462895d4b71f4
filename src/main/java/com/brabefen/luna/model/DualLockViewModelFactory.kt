package com.brabefen.luna.model

import dagger.assisted.AssistedFactory

/** Makes the [DualLockViewModel] of one lock. */
@AssistedFactory
interface DualLockViewModelFactory {
    fun create(lock: Lock): DualLockViewModel
}
