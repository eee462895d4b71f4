package com.brabefen.luna.dagger

import android.content.Context
import androidx.room.Room
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.database.devices.KeypadCapabilitiesDao
import com.brabefen.luna.database.devices.LockDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The Room database and the DAOs its users inject. */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /** Queries may run on the main thread: screens read saved devices as they draw. */
    @Provides
    @Singleton
    fun provideLunaDatabase(@ApplicationContext context: Context): LunaDatabase =
        Room.databaseBuilder(context, LunaDatabase::class.java, LunaDatabase.NAME)
            .allowMainThreadQueries()
            .build()

    @Provides
    fun provideLockDao(database: LunaDatabase): LockDao = database.lockDao()

    @Provides
    fun provideKeypadCapabilitiesDao(database: LunaDatabase): KeypadCapabilitiesDao = database.keypadCapabilitiesDao()
}
