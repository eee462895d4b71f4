/*
 * Builds the Room database once for the singleton component and serves each DAO by calling that
 * database's accessor. Only the database is scoped, so every DAO handed out works against the same
 * database instance. LunaDatabase.NAME picks the database file. A different name would open a
 * different, empty database.
 */
package com.brabefen.luna.dagger

import android.content.Context
import androidx.room.Room
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceDao
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceDao
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.database.alarm.AlarmDao
import com.brabefen.luna.database.alarm.AlarmUserCredentialsDao
import com.brabefen.luna.database.devices.KeypadCapabilitiesDao
import com.brabefen.luna.database.devices.LockDao
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemDao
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

    /**
     * Unscoped, so each injection asks the singleton database for the DAO again instead of keeping
     * its own copy.
     */
    @Provides
    fun provideLockDao(database: LunaDatabase): LockDao = database.lockDao()

    @Provides
    fun provideKeypadCapabilitiesDao(database: LunaDatabase): KeypadCapabilitiesDao = database.keypadCapabilitiesDao()

    @Provides
    fun provideAlarmDao(database: LunaDatabase): AlarmDao = database.alarmDao()

    @Provides
    fun provideAlarmUserCredentialsDao(database: LunaDatabase): AlarmUserCredentialsDao = database.alarmUserCredentialsDao()

    @Provides
    fun provideGeoFenceDao(database: LunaDatabase): GeoFenceDao = database.geoFenceDao()

    @Provides
    fun provideAlarmGeoFenceDao(database: LunaDatabase): AlarmGeoFenceDao = database.alarmGeoFenceDao()

    /**
     * The window actuator DAOs come from the same database as the lock and alarm DAOs, so all of
     * them share its main-thread query setting.
     */
    @Provides
    fun provideWindowActuatorSystemDao(database: LunaDatabase): WindowActuatorSystemDao = database.windowActuatorSystemDao()

    @Provides
    fun provideWindowActuatorDeviceDao(database: LunaDatabase): WindowActuatorDeviceDao = database.windowActuatorDeviceDao()
}
