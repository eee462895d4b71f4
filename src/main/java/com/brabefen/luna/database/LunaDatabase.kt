/*
 * Declares the app's Room database. Room builds the implementation of this abstract class and of
 * each DAO getter from the annotations. The entity list fixes the tables in the schema, and the
 * getters hand out the DAOs that read and write those tables.
 */
package com.brabefen.luna.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceDao
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceDao
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceActionEntity
import com.brabefen.luna.database.alarm.AlarmDao
import com.brabefen.luna.database.alarm.AlarmEntity
import com.brabefen.luna.database.alarm.AlarmUserCredentialsDao
import com.brabefen.luna.database.alarm.AlarmUserCredentialsEntity
import com.brabefen.luna.database.devices.KeypadCapabilitiesDao
import com.brabefen.luna.database.devices.KeypadCapabilitiesEntity
import com.brabefen.luna.database.devices.LockDao
import com.brabefen.luna.database.devices.LockEntity
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceEntity
import com.brabefen.luna.database.windowactuator.WindowActuatorHubCapabilitiesEntity
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemDao
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemEntity

/** The app's Room database: each entity the DAOs read and write is listed here. */
@Database(
    entities = [
        LockEntity::class,
        KeypadCapabilitiesEntity::class,
        AlarmEntity::class,
        AlarmUserCredentialsEntity::class,
        GeoFenceEntity::class,
        AlarmGeoFenceEntity::class,
        AlarmGeoFenceActionEntity::class,
        DoorbellModeGeoFenceActionEntity::class,
        PrivacyModeGeoFenceActionEntity::class,
        WindowActuatorSystemEntity::class,
        WindowActuatorDeviceEntity::class,
        WindowActuatorHubCapabilitiesEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * The version and the entity classes must change together. If an entity's columns change while the
 * version stays 1, Room finds a schema that does not match the one on disk and fails to open the
 * database, unless a migration or destructive fallback is given. With exportSchema = false, no
 * schema file is written for comparing versions.
 */
abstract class LunaDatabase : RoomDatabase() {

    /**
     * Room supplies the body of each getter below. A new DAO needs only a new abstract getter,
     * provided its entities are in the list above.
     */
    abstract fun lockDao(): LockDao

    abstract fun keypadCapabilitiesDao(): KeypadCapabilitiesDao

    abstract fun alarmDao(): AlarmDao

    abstract fun alarmUserCredentialsDao(): AlarmUserCredentialsDao

    abstract fun geoFenceDao(): GeoFenceDao

    abstract fun alarmGeoFenceDao(): AlarmGeoFenceDao

    abstract fun windowActuatorSystemDao(): WindowActuatorSystemDao

    abstract fun windowActuatorDeviceDao(): WindowActuatorDeviceDao

    companion object {
        /**
         * Name of the database file.
         */
        const val NAME = "luna.db"
    }
}
