/*
 * Dagger implements this factory; create hands a system id and a remote id to the view model.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface RemoteGroupManagementViewModelFactory {
    /**
     * The distinct labels let Dagger tell apart the two String parameters.
     */
    fun create(@Assisted("systemId") systemId: String, @Assisted("remoteId") remoteId: String): RemoteGroupManagementViewModel
}
