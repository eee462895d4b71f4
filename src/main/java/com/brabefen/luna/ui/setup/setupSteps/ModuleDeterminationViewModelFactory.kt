/*
 * Hilt assisted factory building ModuleDeterminationViewModel from a nullable lock id.
 */
package com.brabefen.luna.ui.setup.setupSteps

import dagger.assisted.AssistedFactory

@AssistedFactory
interface ModuleDeterminationViewModelFactory {
    fun create(lockId: String?): ModuleDeterminationViewModel
}
