/*
 * Keeps two string sets in a Preferences DataStore: device ids that may be upgraded, and a
 * firmware-update ignore list whose entries are JSON-encoded FirmwareUpdateIgnoreInfo strings.
 * Each suspend edit or read of the id set has a matching Rx Single wrapper built with rxSingle.
 * The ignore list is read through a decoding flow, whose first value decides whether an update is
 * ignored. Entries are written by addOrUpdateFirmwareIgnoreInfo, which keeps at most one entry per
 * device.
 */
package com.brabefen.luna.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.brabefen.luna.model.ota.FirmwareUpdateIgnoreInfo
import com.brabefen.luna.ui.ota.modal.ChipInfo
import com.brabefen.luna.utils.ktserialization.JsonUtil
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

@Singleton
class OTAUpgradeDataStoreManager @Inject constructor(
    @Named("ota_upgrade_list")
    val dataStore: DataStore<Preferences>
) {
    companion object {
        val UPGRADABLE_IDS_KEY = stringSetPreferencesKey(name = "ota_upgrade_list")
        val IGNORE_LIST_KEY = stringSetPreferencesKey(name = "firmware_update_ignore_list")
    }

    /**
     * If decoding fails, the second catch clears the stored list and the flow ends without
     * emitting, so firstOrNull callers receive null.
     */
    val firmwareUpdateIgnoreListFlow: Flow<Collection<FirmwareUpdateIgnoreInfo>> =
        dataStore.data
            .catch { exception ->
                // On a read error, continue with empty preferences.
                emit(emptyPreferences())
            }
            .map { preferences -> preferences.ignoreList() ?: emptySet() }
            .catch { exception ->
                // The stored list could not be decoded, so it is cleared.
                clearFirmwareUpdateIgnoreList()
            }

    suspend fun addDeviceIdToSet(deviceId: String) {
        dataStore.edit { preferences ->
            val currentSet = preferences[UPGRADABLE_IDS_KEY] ?: emptySet()
            // Set addition, so adding an id that is already present leaves the set unchanged.
            val newSet = currentSet + deviceId
            preferences[UPGRADABLE_IDS_KEY] = newSet
        }
    }

    fun addDeviceIdToSetRx(deviceId: String): Single<Unit> {
        return rxSingle { addDeviceIdToSet(deviceId) }
    }

    suspend fun getUpgradableDeviceIds(): Set<String> {
        // Takes only the current snapshot; null would mean the data flow completed without
        // emitting.
        val preferences = dataStore.data.firstOrNull() ?: return emptySet()
        return preferences[UPGRADABLE_IDS_KEY] ?: emptySet()
    }

    fun getUpgradableDeviceIdsRx(): Single<Set<String>> {
        return rxSingle { getUpgradableDeviceIds() }
    }

    suspend fun removeDeviceIdFromSet(deviceId: String) {
        dataStore.edit { preferences ->
            val currentSet = preferences[UPGRADABLE_IDS_KEY] ?: emptySet()
            val newSet = currentSet - deviceId
            preferences[UPGRADABLE_IDS_KEY] = newSet
        }
    }

    fun removeDeviceIdFromSetRx(deviceId: String): Single<Unit> {
        return rxSingle { removeDeviceIdFromSet(deviceId) }
    }

    // True while the device still has the same chips and the ignore period has not run out.
    suspend fun shouldIgnoreFirmwareUpdate(deviceId: String, chipInfoSet: Set<ChipInfo>, duration: Duration, currentTime: Instant = Clock.System.now()): Boolean {
        // A missing entry, or a flow that ended early after a decode failure, gives null here and
        // so false.
        val ignoreInfo = firmwareUpdateIgnoreListFlow.firstOrNull()?.find { it.deviceId == deviceId }
        return ignoreInfo?.let {
            // The comparison is strict: with time at 10:00 and a duration of 24 hours, 09:59 the
            // next day gives true but 10:00 gives false.
            it.chipInfoSet == chipInfoSet && (currentTime < it.time + duration)
        } ?: false
    }
    
    private fun Preferences.ignoreList(): List<FirmwareUpdateIgnoreInfo>? =
        this[IGNORE_LIST_KEY]?.map { JsonUtil.networkJson.decodeFromString(FirmwareUpdateIgnoreInfo.serializer(), it) }

    suspend fun addOrUpdateFirmwareIgnoreInfo(deviceId: String, chipInfoSet: Set<ChipInfo>, time: Instant = Clock.System.now()) {
        dataStore.edit { preferences ->
            val currentList = runCatching { preferences.ignoreList() }.getOrNull() ?: emptyList()
            // Dropping any earlier entry for the device keeps one entry per device, the latest
            // one.
            val newList = currentList.filterNot { it.deviceId == deviceId } +
                          FirmwareUpdateIgnoreInfo(deviceId, chipInfoSet, time)
            val newJsonSet = newList.map { JsonUtil.networkJson.encodeToString(FirmwareUpdateIgnoreInfo.serializer(), it) }.toSet()
            preferences[IGNORE_LIST_KEY] = newJsonSet
        }
    }
    
    /**
     * Stores an empty set rather than removing the key, and ignoreList then decodes it to an empty
     * list.
     */
    suspend fun clearFirmwareUpdateIgnoreList() {
        dataStore.edit { preferences ->
            preferences[IGNORE_LIST_KEY] = emptySet()
        }
    }
}
