/*
 * Creates a NewWindowGroupViewModel for the system whose id is passed.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface NewWindowGroupViewModelFactory {
    fun create(systemId: String): NewWindowGroupViewModel
}
