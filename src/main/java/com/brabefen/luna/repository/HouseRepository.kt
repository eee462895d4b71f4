/*
 * Houses are kept in two places: as HouseData rows in the local DBFlow database, and on the remote
 * API. Local reads load HouseData rows, and storedHouses turns them into House objects that carry
 * the alarm hubs, window actuator systems and doorbells stored for each house. Most remote calls
 * pass straight to apiClient and return AuResult from suspend functions, while the Nest, name and
 * home/away calls go through the static BrabeFenAPIClient and return Rx Singles. A house is
 * deleted locally only after the remote delete succeeds.
 */
package com.brabefen.luna.repository

import androidx.compose.runtime.internal.StabilityInferred

import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.model.House
import com.brabefen.luna.model.house.HouseDevicesRequest
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.HouseData_Table
import com.brabefen.luna.model.workswith.NestStructure
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.adapt
import com.brabefen.luna.utils.isSuccessFul
import com.quabevan.data.HouseRepo
import com.quabevan.model.data.RemoveUserResponse
import com.raizlabs.android.dbflow.sql.language.SQLite

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Function

import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.rxSingle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class HouseRepository(private val mHouseRepo: HouseRepo) {

    companion object {
        /**
         * The logger is named by the class's qualified name, and LOG exposes this same instance to
         * other code.
         */
        private val logger: Logger = LoggerFactory.getLogger(HouseRepository::class.qualifiedName!!)

        // Properties
        val LOG: Logger
            get() = logger
    }
    /**
     * The select builder is created on first use, and findHouseData and loadAllHouseData start
     * their queries from that same instance.
     */
    private val selectLazy = lazy { SQLite.select() }
    private fun getSelect() = selectLazy.value

    /**
     * The client is built when the repository is constructed, and storedHouses also hands it to
     * each DoorbellRepository it creates.
     */
    val apiClient = BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())

    fun writeToDBAsync(house: House) {
            // The House is wrapped in a HouseData row and saved through DBFlow's save().
            HouseData(house).save()
    }

    fun houseFromDB(houseID: String?): House? {
        // query the DB for the HouseData of the given houseID
        if (houseID == null) return null
        val houseData = findHouseData(houseID)
        // storedHouses maps each row to exactly one House, so a one-element list gives single()
        // its one element.
        return if (houseData != null) storedHouses(listOf(houseData)).single() else null
    }

    /**
     * Returns null when no row matches the id, just as houseFromDB does.
     */
    fun houseName(houseID: String): String? = findHouseData(houseID)?.houseName

    fun housesFromDB(): List<House> {
        return storedHouses(loadAllHouseData())
    }

    /**
     * The stored houses with the devices stored for them: their alarm hubs (as the alarm repository stored them),
     * window actuator systems and doorbells. The stored alarms and window actuator systems are read once for all.
     */
    private fun storedHouses(houses: List<HouseData>): List<House> {
        // The alarm and window actuator repositories come from the application-level Hilt entry
        // point.
        val entryPoint = EntryPointAccessors.fromApplication(Luna.getApp(), DatabaseSyncUtility.SyncEntryPoint::class.java)
        // runBlocking blocks the calling thread until the local alarms flow emits its first list.
        // All alarms are read once here and then filtered per house below.
        val storedAlarms = runBlocking { entryPoint.alarmRepository().getAllAlarmsFromLocalDb().first() }
        val systems = entryPoint.windowActuatorSystemRepository()
        val doorbells = DoorbellRepository(apiClient, this)
        return houses.map { houseData ->
            House(houseData).apply {
                // For example, alarms with houseId A, A and B give house A a map of two hubs keyed
                // by alarmId. If two alarms share an alarmId, associate keeps the last one.
                alarmHubMap = storedAlarms.filter { it.houseId == houseID }.associate { it.alarmId to AlarmHub(it) }
                setWindowActuatorMap(systems.getSystemListFromDbByHouseId(houseID).associateBy { it.systemId })
                // associateBy keeps the last doorbell when two share the same ID.
                doorbellsMap = doorbells.doorbellsFromDB(houseID).associateBy { it.ID }
            }
        }
    }

    suspend fun getHouseInfo(houseId: String): AuResult<House> {
        // A successful API value is converted into a House, and a failure's error is passed
        // through unchanged.
        return when (val result = apiClient.getHouse(houseId)) {
            is AuResult.Success -> AuResult.Success(House(result.value))
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
    }

    suspend fun getHouseList() = apiClient.getHouseList()

    suspend fun getHouseListV2() = apiClient.getHouseListV2()

    suspend fun createHouse(name: String) = apiClient.createHouse(name)

    suspend fun deleteHouse(houseId: String): AuResult<MessageResponse> {
        val result = apiClient.deleteHouse(houseId)
        // The local row is removed only when the remote delete succeeded. On failure, local data
        // stays as it was and the failed result is still returned.
        if (isSuccessFul(result)) {
            val isDeleted = deleteHouseLocally(houseId)
            // isDeleted is false when no local row matched the id.
            logger.debug("deleted house $houseId, locally=$isDeleted")
        }
        return result
    }

    // House Devices Favorites
    suspend fun getHouseDevices(houseId: String) = apiClient.getHouseDevices(houseId)

    /**
     * rxSingle bridges the suspend call into a Single: a Failure's error becomes the Single's
     * error signal, and a Success value is emitted.
     */
    fun deleteHousePhotoRx(houseId: String): Single<String> = rxSingle {
        when (val result = apiClient.deleteHousePhoto(houseId)) {
            is AuResult.Failure -> throw result.error
            is AuResult.Success -> result.value
        }
    }

    suspend fun getHouseFavoriteDevices(houseId: String) = apiClient.getHouseFavoriteDevices(houseId)

    suspend fun updateHouseFavoriteDevices(houseId: String, body: HouseDevicesRequest) = apiClient.updateHouseFavoriteDevices(houseId, body)

    // Nest Structure
    fun associateNestStructure(house: House, structure: NestStructure): Single<Boolean> {
        // The structure is set on the house only after association succeeds, and the temperature
        // is fetched next. The Single yields true only if both steps succeed. If the temperature
        // fetch fails, the house already holds the new structure.
        return BrabeFenAPIClient.associateNestStructure(house, structure)
            .doOnSuccess { house.nestStructure = House.NestStruct(structure) }
            .flatMap { nestTemperature(house) }
            .map { true }
    }

    fun dissociateNestStructure(house: House): Single<Boolean> {
        // Without a Nest structure this errors at once and makes no API call. On success the
        // house's structure is cleared.
        return if (!house.hasNestEnabled()) Single.error(IllegalStateException("House does not have an associated Nest Structure")) else {
            BrabeFenAPIClient.dissociateNestStructure(house)
                .map { house.nestStructure = null; true }
        }
    }

    // House Name
    fun setHouseName(house: House, name: String): Single<House> {
        // The name on the House object changes only after the API call succeeds.
        return BrabeFenAPIClient.updateHouseInfo(house, name)
            .map { house.name = name; house }
    }

    // Nest Temperature
    fun nestTemperature(house: House): Single<House> {
        return BrabeFenAPIClient.getHouseTemperatureRx(house)
            .map {
                // The House passed in is mutated, and the same instance is returned.
                house.nestTemperature = it
                house
            }
    }

    // HomeAway
    fun homeAwayStatus(house: House): Single<String> {
        // This uses the same Nest guard as dissociateNestStructure, and the error message names
        // the house.
        return if (!house.hasNestEnabled()) Single.error(IllegalStateException("No Nest Structure Associated with $house"))
        else {
            BrabeFenAPIClient.getHomeAwayStatus(house)
        }
    }

    fun setHomeAwayStatus(house: House, status: String): Single<Boolean> {
        // The status is sent only when a Nest structure is associated; otherwise the Single errors
        // with no API call.
        return if (!house.hasNestEnabled()) Single.error(IllegalStateException("No Nest Structure Associated with $house"))
        else {
            BrabeFenAPIClient.setHomeAwayStatus(house, status)
        }
    }

    suspend fun getLocationsInHouse(houseId: String) = apiClient.getLocationsInHouse(houseId)

    suspend fun createLocationInHouse(houseId: String, data: AddHouseLocationRequest) = apiClient.createLocationInHouse(data, houseId)

    // Other
    private fun <T : AAEDevice> newDeviceMap(devices: List<T>): HashMap<String, T> =
        HashMap<String, T>(devices.size)

    fun <T : AAEDevice> refreshDeviceInfo(
        devices: List<T>,
        updateObservableFactory: Function<T, Single<T>>
    ): Single<Map<String, T>> {
        return when {
            // An empty list returns an empty map without subscribing to anything.
            devices.isEmpty() -> Single.just(emptyMap())
            else -> Flowable.fromIterable(devices)
                .flatMapSingle(updateObservableFactory, true, 3)
                .toMap({ it.id }, { it }, { newDeviceMap(devices) })
        }
    }

    /**
     * Syncs the data of the given house
     */
    fun refreshHouseData(houseId: String): Single<Boolean> {
        // The Single comes from the sync proxy and is returned as is.
        return DatabaseSyncProxy.performHouseSync(houseId)
    }

    suspend fun removeUserFromHouse(userId: String, houseId: String): AuResult<RemoveUserResponse> {

        // adapt converts the repo's response into an AuResult. On success refreshHouseData is
        // called for the house, and on failure the error is logged. The result is returned
        // unchanged either way.
        return adapt(mHouseRepo.removeUserFromHouse(houseId, userId)).apply {
            when (this) {
                is AuResult.Success -> refreshHouseData(houseId)
                is AuResult.Failure -> logger.warn("Remove user failed", error)
            }
        }
    }

    /**
     * @return Boolean result of whether the deletion was successful
     */
    private fun deleteHouseLocally(houseID: String): Boolean {
        // executeUpdateDelete returns the count of affected rows, so any count above zero counts
        // as deleted.
        return SQLite.delete().from(HouseData::class.java).where(
            HouseData_Table.houseID.eq(houseID)    )
            .executeUpdateDelete() > 0
    }

    private fun findHouseData(houseID: String): HouseData? {
        // querySingle returns null when no row matches.
        return getSelect()
            .from(HouseData::class.java)
            .where(HouseData_Table.houseID.eq(houseID))
            .querySingle()
    }

    /**
     * Return all HouseData from the database
     */
    fun loadAllHouseData(): MutableList<HouseData> {
        // Returns an empty list when no houses are stored.
        return getSelect()
            .from(HouseData::class.java)
            .queryList()
    }
}
