package com.brabefen.luna.ui.main.announcement

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface AnnouncementAlertViewModelFactory {
    fun create(@Assisted("userId") userId: String, @Assisted("lockId") lockId: String?): AnnouncementAlertViewModel
}
