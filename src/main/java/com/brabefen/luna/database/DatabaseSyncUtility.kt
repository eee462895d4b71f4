package com.brabefen.luna.database

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.database.sync.UserDevices
import com.brabefen.luna.model.House
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.HouseData_Table
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.LockData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.google.gson.JsonObject
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.slf4j.LoggerFactory

/**
 * The parts of a database sync that work on whole houses: pruning houses the user lost, clearing a
 * house's devices, collecting houses and locks in one pass, and the alarm hubs of a house. It also
 * runs a sync as the unique work "databaseSyncTask".
 */
class DatabaseSyncUtility private constructor() {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface SyncEntryPoint {
        fun alarmRepository(): AlarmRepositoryImpl
        fun windowActuatorSystemRepository(): WindowActuatorSystemRepository
        fun houseRepository(): HouseRepository
    }

    private val repositories: SyncEntryPoint
        get() = EntryPointAccessors.fromApplication(Luna.getApp(), SyncEntryPoint::class.java)

    /** Deletes the stored houses that are not in [houses], with their devices. */
    fun clearHouses(houses: List<House>) {
        val keep = houses.map { it.houseID }.toSet()
        val stored = SQLite.select().from(HouseData::class.java).queryList().map { it.houseID }
        for (houseID in stored) {
            if (houseID !in keep) {
                deleteAllLocksFromHouse(houseID)
                deleteAllDoorbellsFromHouse(houseID)
                deleteAllWaSystemsFromHouse(houseID)
                deleteAllAlarmsFromHouse(houseID)
                deleteDeviceLocationFromHouse(houseID)
                Delete.table(HouseData::class.java, HouseData_Table.houseID.eq(houseID))
            }
        }
    }

    /** Each house of [houseIDs] as the server has it, by id; a house that fails to load is left out. */
    fun collectHouses(houseIDs: MutableList<String>): Map<String, House> {
        val houses = HashMap<String, House>(houseIDs.size)
        for (houseID in houseIDs) {
            try {
                houses[houseID] = BrabeFenAPIClient.getHouseInfo(houseID).blockingGet()
            } catch (e: RuntimeException) {
                logger.warn("Could not collect house {}", houseID, e)
            }
        }
        return houses
    }

    /** The full JSON of each of the user's locks, by lock id; a lock that fails to load is left out. */
    fun collectUserDeviceData(): UserDevices {
        val locks = HashMap<String, JsonObject>()
        for (lock in BrabeFenAPIClient.getUserLocks().blockingGet()) {
            try {
                locks[lock.getID()] = BrabeFenAPIClient.getRawLockInfo(lock.getID()).blockingGet()
            } catch (e: RuntimeException) {
                logger.warn("Could not collect lock {}", lock.getID(), e)
            }
        }
        return UserDevices(locks)
    }

    fun deleteAllLocksFromHouse(houseID: String) {
        Delete.table(LockData::class.java, LockData_Table.HouseID.eq(houseID))
    }

    fun deleteAllDoorbellsFromHouse(houseID: String) {
        Delete.table(DoorbellData::class.java, DoorbellData_Table.houseID.eq(houseID))
    }

    fun deleteAllWaSystemsFromHouse(houseID: String) {
        val repository = repositories.windowActuatorSystemRepository()
        val ids = repository.getSystemListFromDbByHouseId(houseID).map { it.getID() }
        repository.deleteAllSystemDataBySystemIdsAndHouseIdRx(ids, houseID).blockingGet()
    }

    fun deleteAllAlarmsFromHouse(houseID: String) {
        repositories.alarmRepository().deleteAlarmByHouseIdFromDatabase(houseID)
    }

    fun deleteDeviceLocationFromHouse(houseID: String) {
        Delete.table(DeviceLocation::class.java, DeviceLocation_Table.houseID.eq(houseID))
    }

    /** Stores the alarm hubs of [house] as the server has them now. */
    fun syncAlarmHubs(house: House) {
        if (house.houseAlarms().isNotEmpty()) {
            repositories.alarmRepository().updateAlarmInfoOfHouse(house).blockingGet()
        }
    }

    companion object {
        /** The work that KeychainActivity cancels when the phone goes offline. */
        const val SYNC_WORK_NAME = "databaseSyncTask"

        /** The input key of the work: a DatabaseSyncService.SYNC_TABLES mask. */
        const val SYNC_TABLE_KEY = "SYNC_TABLE_KEY"

        private val logger = LoggerFactory.getLogger(DatabaseSyncUtility::class.java)
        private val shared by lazy { DatabaseSyncUtility() }

        @JvmStatic
        fun getInstance(): DatabaseSyncUtility = shared

        /**
         * Runs a sync of the tables in [data] as the unique work "databaseSyncTask" and gives the
         * state of that work as it changes. With [replaceRunning] a sync already queued is
         * replaced, otherwise it is kept and followed. Null when WorkManager is not set up.
         */
        @JvmStatic
        fun performDatabaseSync(context: Context, replaceRunning: Boolean, data: Data): Flow<WorkInfo?>? {
            val workManager = try {
                WorkManager.getInstance(context)
            } catch (e: IllegalStateException) {
                logger.error("WorkManager is not initialized", e)
                return null
            }
            val request = OneTimeWorkRequestBuilder<DatabaseSyncWorker>().setInputData(data).build()
            val policy = if (replaceRunning) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            workManager.enqueueUniqueWork(SYNC_WORK_NAME, policy, request)
            return workManager.getWorkInfosForUniqueWorkFlow(SYNC_WORK_NAME).map { it.firstOrNull() }
        }
    }
}
