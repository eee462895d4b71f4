/*
 * Builds repositories by hand and passes in their dependencies. No provider is scoped, so every
 * injection point gets its own new repository instance, and nothing is shared between them except
 * what their dependencies share.
 */
package com.brabefen.luna.dagger

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel.GuestListRepository
import com.quabevan.data.HouseRepo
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

    @Provides
    fun provideLockCapabilitiesRepository(api: BrabeFenAPIClientWrapper): LockCapabilitiesRepository =
        LockCapabilitiesRepository(api)

    /**
     * HouseRepository and GuestListRepository each get the HouseRepo from NetworkModule, which
     * builds a new one for every injection, so the two hold different HouseRepo instances.
     */
    @Provides
    fun provideHouseRepository(houseRepo: HouseRepo): HouseRepository = HouseRepository(houseRepo)

    @Provides
    fun provideGuestListRepository(houseRepo: HouseRepo): GuestListRepository = GuestListRepository(houseRepo)

    /**
     * This repository needs both the app's API wrapper and the library's HouseRepo, and it gets a
     * new HouseRepo of its own.
     */
    @Provides
    fun provideAccessControlRepository(api: BrabeFenAPIClientWrapper, houseRepo: HouseRepo): AccessControlRepository =
        AccessControlRepository(api, houseRepo)
}
