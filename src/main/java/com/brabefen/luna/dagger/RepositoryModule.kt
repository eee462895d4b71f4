package com.brabefen.luna.dagger

import com.brabefen.luna.repository.DeviceResourceRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The repositories whose constructors take no @Inject: built here. */
@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    @Provides
    fun provideDeviceResourceRepository(): DeviceResourceRepository = DeviceResourceRepository()
}
