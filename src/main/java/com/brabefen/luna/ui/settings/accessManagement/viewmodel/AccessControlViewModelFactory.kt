/*
 * Lets callers build the access control view model from its arguments, while injection supplies
 * its other dependencies.
 */
package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface AccessControlViewModelFactory {
    fun create(accessControlViewModelArgs: AccessControlViewModelArgs): AccessControlViewModel
}
