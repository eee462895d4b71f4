/*
 * Assisted factory that builds a DotViewModel for the lock id supplied at creation.
 */
package com.brabefen.luna.dot.onboarding.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface DotViewModelFactory {
    fun create(lockId: String): DotViewModel
}
