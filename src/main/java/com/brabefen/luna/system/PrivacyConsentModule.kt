package com.brabefen.luna.system

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The app's start-up of its services under the privacy consent. */
@Module
@InstallIn(SingletonComponent::class)
abstract class PrivacyConsentModule {

    @Binds
    abstract fun bindPrivacyConsentInitiator(service: GlobalPrivacyConsentHandlerService): PrivacyConsentInitiatorDelegate
}
