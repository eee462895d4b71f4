/*
 * Creates an EditWindowGroupViewModel for one system and one group. The matching @Assisted names
 * keep the two String values apart.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface EditWindowGroupViewModelFactory {
    fun create(@Assisted("systemId") systemId: String, @Assisted("groupId") groupId: String): EditWindowGroupViewModel
}
