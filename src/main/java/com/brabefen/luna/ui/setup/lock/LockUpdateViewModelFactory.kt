package com.brabefen.luna.ui.setup.lock

import com.brabefen.luna.model.Lock
import dagger.assisted.AssistedFactory

/** Makes the [LockUpdateViewModel] of one lock. */
@AssistedFactory
interface LockUpdateViewModelFactory {
    fun create(lock: Lock): LockUpdateViewModel
}
