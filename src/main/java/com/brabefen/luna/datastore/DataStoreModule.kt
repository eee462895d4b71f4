/*
 * A Hilt module in the singleton component that supplies preference DataStore instances, each told
 * apart by a @Named qualifier.
 */
package com.brabefen.luna.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Named
import javax.inject.Singleton

/** The preference stores the data store managers of this package are given, one file each. */
@Module
@InstallIn(SingletonComponent::class)
object DataStoreModule {

    @Provides
    @Singleton
    @Named("ota_upgrade_list")
    fun otaUpgradeList(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { File(context.filesDir, "datastore/ota_upgrade_list.preferences_pb") }
}
