/*
 * Persists two boolean flags in one preferences file and exposes each one as a flow that reads
 * false until it is first written. Setters write through suspend edits, and collectors see a new
 * value only when that flag actually changes. Every caller in the process shares the single
 * instance from getInstance.
 */
package com.brabefen.luna.alarms

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * The alarm screens' stored flags: whether the hub has a firmware update waiting and whether one
 * was started. One store per process ([getInstance]), since a data store file may have only one.
 */
class AlarmDataStore private constructor(context: Context) {

    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        File(context.applicationContext.filesDir, "datastore/alarm.preferences_pb")
    }

    val firmwareUpdateAvailableFlow: Flow<Boolean> = flag(FIRMWARE_UPDATE_AVAILABLE)

    val firmwareUpdateStartedFlow: Flow<Boolean> = flag(FIRMWARE_UPDATE_STARTED)

    suspend fun setFirmwareUpdateAvailable(available: Boolean) {
        dataStore.edit { it[FIRMWARE_UPDATE_AVAILABLE] = available }
    }

    suspend fun setFirmwareUpdateStarted(started: Boolean) {
        dataStore.edit { it[FIRMWARE_UPDATE_STARTED] = started }
    }

    /**
     * An unset key reads as false. distinctUntilChanged drops the repeat that comes when the other
     * flag is edited, so setting the started flag does not re-emit the available one.
     */
    private fun flag(key: Preferences.Key<Boolean>): Flow<Boolean> =
        dataStore.data.map { it[key] ?: false }.distinctUntilChanged()

    companion object {
        private val FIRMWARE_UPDATE_AVAILABLE = booleanPreferencesKey("firmware_update_available")
        private val FIRMWARE_UPDATE_STARTED = booleanPreferencesKey("firmware_update_started")

        @Volatile
        private var instance: AlarmDataStore? = null

        // The volatile read skips the lock once the instance is set. The second check inside the
        // lock stops two threads that both saw null from opening the same file twice. Contexts
        // passed by later callers are ignored.
        fun getInstance(context: Context): AlarmDataStore =
            instance ?: synchronized(this) {
                instance ?: AlarmDataStore(context).also { instance = it }
            }
    }
}
