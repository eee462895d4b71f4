package com.brabefen.luna.dagger

import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The cloud API client. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    fun provideBrabeFenAPI(): BrabeFenAPI = BrabeFenAPIRestAdapter.getAPI()
}
