package com.brabefen.luna.onboard.registration

import com.google.i18n.phonenumbers.PhoneNumberUtil
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The phone number parser the create-account view model is handed. */
@Module
@InstallIn(SingletonComponent::class)
object PhoneNumberUtilModule {
    @Provides
    fun providePhoneNumberUtil(): PhoneNumberUtil = PhoneNumberUtil.getInstance()
}
