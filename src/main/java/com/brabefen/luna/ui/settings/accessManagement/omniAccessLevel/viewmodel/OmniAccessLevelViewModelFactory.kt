/*
 * Assisted factory that Hilt uses to build OmniAccessLevelViewModel from a user id and a system
 * id.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface OmniAccessLevelViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("systemId") systemId: String,
    ): OmniAccessLevelViewModel
}
