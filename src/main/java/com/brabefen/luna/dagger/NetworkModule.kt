/*
 * Supplies the cloud clients from static accessors. None of the providers is scoped, so each
 * injection calls the accessor again, and whether instances are shared depends on what those
 * accessors return.
 */
package com.brabefen.luna.dagger

import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import com.quabevan.network.BrabeFenRESTClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The cloud API clients: the app's and the device library's. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    fun provideBrabeFenAPI(): BrabeFenAPI = BrabeFenAPIRestAdapter.getAPI()

    @Provides
    fun provideBrabeFenRESTClient(): BrabeFenRESTClient = BrabeFen.restClient()

    /**
     * Builds a new HouseRepo around the library client for every injection.
     */
    @Provides
    fun provideHouseRepo(client: BrabeFenRESTClient): HouseRepo = HouseRepo(client)
}
