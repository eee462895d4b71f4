package com.brabefen.luna.dagger

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The system's Wi-Fi service, for classes that are handed it (the camera's Wi-Fi setup). */
@Module
@InstallIn(SingletonComponent::class)
object WifiModule {

    @Provides
    fun provideWifiManager(application: Application): WifiManager =
        application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
