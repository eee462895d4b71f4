/*
 * Keeps camera and doorbell records consistent between the server, reached through the injected
 * API wrapper or the static BrabeFenAPIClient, and a local DBFlow table of DoorbellData rows.
 * Reads come from the table and are turned into Doorbell objects. Most writes first call the
 * server and touch the local row only when that call succeeds, either by re-fetching the doorbell
 * or by merging the sent settings into the stored copy. Suspend methods return AuResult or
 * Boolean, while the older Rx methods return Single and write to the database as a side effect of
 * emission. HouseRepository is used for deleting a house during onboarding cleanup and for
 * refreshing all doorbells of a house.
 */
package com.brabefen.luna.repository

import android.content.Context
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.cameras.settings.dto.CameraFirmware
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.House
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.SimpleOperationErrorResultFactory
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.logWarningCode
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.sql.language.Select
import io.reactivex.Single
import javax.inject.Inject
import org.slf4j.LoggerFactory
import retrofit2.HttpException

class DoorbellRepository @Inject constructor(
    private val api: BrabeFenAPIClientWrapper,
    private val houseRepository: HouseRepository
) {
    companion object {
        /**
         * One logger is shared by every instance, tagged with the class's simple name.
         */
        private val logger = LoggerFactory.getLogger(DoorbellRepository::class.java.simpleName)

        private fun createSelect(): Select = SQLite.select()
    }

    /**
     * The Select is built once per repository on first use and then reused by every query method
     * through getSelect.
     */
    private val select: Select by lazy { createSelect() }

    suspend fun addDoorbellToHouse(doorbellSerialNo: String, doorbellName: String, houseId: String, locationId: String? = null, signature: String? = null, timeZone: String? = null) =
        api.addDoorbellToHouse(doorbellSerialNo, doorbellName, houseId, locationId, signature, timeZone)

    suspend fun addUserToDoorbell(fullName: String, userId: String, doorbellId: String) =
        api.addUserToDoorbell(fullName, userId, doorbellId)

    /**
     * Each half clears its onboarding preference only when cleanup is judged done, so an
     * unfinished camera or house stays recorded and is retried on a later call.
     */
    suspend fun cleanUpAbortedOnboarding(context: Context) {
        logger.info("running cleanUpAbortedOnboarding")
        val cameraIdBeingOnboarded = Prefs.getCameraBeingOnboarded()
        val houseIdBeingOnboarded = Prefs.getCameraHouseBeingOnboarded()

        // If removeDoorbell returns false, the inner let still yields Unit rather than null, so
        // the server-only branch below does not run and the preference is kept.
        cameraIdBeingOnboarded?.let { cameraId ->
            doorbellFromDB(cameraId)?.let { camera ->
                if (removeDoorbell(context, camera, true)) {
                    Prefs.clearCameraBeingOnboarded()
                      logger.debug("Cleaned up camera successfully")
                }
            } ?: run {
                // With no local row there is nothing to delete locally; the forced server delete's
                // result is not checked and the preference is cleared either way.
                logger.debug("cameraId not found in local db, delete on server: $cameraId")
                api.deleteDoorbell(cameraId, true)
                Prefs.clearCameraBeingOnboarded()
            }
        }

        houseIdBeingOnboarded?.let {
            val houseDeleteResponse = houseRepository.deleteHouse(it)
            logger.debug("Response {}", houseDeleteResponse)
            // A house delete that fails with anything other than HTTP 412 leaves the house
            // preference set.
            when (houseDeleteResponse) {
                is AuResult.Failure -> {
                    val error = houseDeleteResponse.error
                    // A 412 response is handled the same way as success, so the house preference
                    // is cleared.
                    if (error is HttpException && error.code() == 412) {
                        Prefs.clearCameraHouseBeingOnboarded()
                        logger.debug("Cleaned up house successfully")
                    }
                }
                is AuResult.Success -> {
                    Prefs.clearCameraHouseBeingOnboarded()
                    logger.debug("Cleaned up house successfully")
                }
            }
        }
    }

    /**
     * Returns false and leaves the doorbell untouched when the fetch reports an error code;
     * otherwise it updates the given object in place and returns true.
     */
    suspend fun coUpdateDoorbellInfo(doorbell: Doorbell): Boolean {

        // A null ID throws here instead of returning false.
        val response = api.getDoorbell(doorbell.ID!!)

        val result = response.extractData(SimpleOperationErrorResultFactory())
        val errorCode = result.errorCode
        if (errorCode != null) {
            val error = result.error

            logger.warn("Could not update doorbell info")
            logger.logWarningCode(errorCode, error)
            return false
        } else {
            // A null errorCode is taken to mean success, so requireSuccess is expected to hold the
            // fetched doorbell.
            val updatedDoorbell = result.requireSuccess()
            doorbell.update(Doorbell(updatedDoorbell))
            // The save is queued asynchronously, so true can be returned before the row is
            // written.
            writeToDBAsync(doorbell)
        }

        return true
    }

    /**
     * A failure is logged with both ids and re-wrapped with the same error; a success is
     * re-wrapped with the same value.
     */
    suspend fun deleteVideoClip(cameraId: String, eventId: String): AuResult<MessageResponse> {
        val result = api.deleteVideoClip(cameraId, eventId)

        return when(result) {
            is AuResult.Failure -> {
                logger.error("Failed to delete video clip, cameraId: $cameraId, eventId, $eventId, error: ${result.error.message}")

                AuResult.Failure(result.error)
            }
            is AuResult.Success -> AuResult.Success(result.value)
        }
    }

    /**
     * A null id, or an id with no stored row, gives null.
     */
    fun doorbellFromDB(doorbellID: String?): Doorbell? {
        return doorbellID?.let { id ->
            queryDoorbellById(id)?.let { Doorbell(it) }
        }
    }

    fun doorbellFromDbBySerialNumber(serialNumber: String) =
        queryDoorbellBySerialNumber(serialNumber)?.let { Doorbell(it) }

    /**
     * Returns an empty list when the house has no stored doorbells.
     */
    fun doorbellsFromDB(houseId: String) = queryDoorbellsByHouseId(houseId)
        .map { Doorbell(it) }

    suspend fun getDoorbell(doorbellID: String) = api.getDoorbellAsAuResult(doorbellID)

    /**
     * Both empty and error responses collapse to null, so callers cannot tell them apart; a null
     * ID throws.
     */
    suspend fun getDoorbellFromApi(doorbell: Doorbell): Doorbell? {
        return api.getDoorbell(doorbell.ID!!).let {
            when (it) {
                is ApiEmptyResponse -> null
                is ApiSuccessResponse -> Doorbell(it.body)
                is ApiErrorResponse -> null
            }
        }
    }

    suspend fun getDoorbellsMine(): AuResult<List<Doorbell>> = api.getDoorbells().map { it.value.map(::Doorbell) }

    /**
     * An empty response counts as failure here, while startFirmwareUpdate treats an empty response
     * as success.
     */
    suspend fun getFirmwareUpdates(cameraId: String): AuResult<CameraFirmware> {
        return when(val result = api.checkForFirmwareUpdate(cameraId)) {
            is ApiEmptyResponse -> {
                AuResult.Failure(Exception("Empty check firmware response."))
            }
            is ApiErrorResponse -> {
                AuResult.Failure(result.error)
            }
            is ApiSuccessResponse -> {
                AuResult.Success(result.body)
            }
        }
    }

    /**
     * querySingle returns null when no row has this id.
     */
    fun queryDoorbellById(doorbellID: String): DoorbellData? =
        getSelect()
            .from(DoorbellData::class.java)
            .where(DoorbellData_Table.doorbellID.eq(doorbellID))
            .querySingle()

    fun queryDoorbellBySerialNumber(serialNumber: String): DoorbellData? =
        getSelect()
            .from(DoorbellData::class.java)
            .where(DoorbellData_Table.serialNumber.eq(serialNumber))
            .querySingle()

    fun queryAllDoorbells(): List<DoorbellData> =
        getSelect()
            .from(DoorbellData::class.java)
            .queryList()

    fun queryDoorbellsByHouseId(houseId: String): List<DoorbellData> =
        getSelect()
            .from(DoorbellData::class.java)
            .where(DoorbellData_Table.houseID.eq(houseId))
            .queryList()

    /**
     * The JvmName annotation gives this getter the JVM name selectQuery.
     */
    @JvmName("selectQuery") private fun getSelect() = select

    /**
     * The returned Boolean reflects only the pairing call; the refresh result is ignored, and a
     * camera missing from the local table is not refreshed.
     */
    suspend fun pairCameraWithLock(cameraId: String, lockId: String): Boolean {
        val response = api.pairCameraWithLock(cameraId, lockId)

        val isSuccessfull = response.isSuccessFul()

        if (!isSuccessfull) {
            logger.error("Error pairing camera to lock")
        } else {
            doorbellFromDB(cameraId)?.let { camera ->
                logger.info("Successfully paired camera to lock. Updating local DB")
                // refresh the camera from the server and write it to the db
                coUpdateDoorbellInfo(camera)
            }
        }

        return isSuccessfull
    }

    /**
     * A null ID returns false without calling the server.
     */
    suspend fun rebootDoorbell(doorbell: Doorbell): Boolean {
        val doorbellId = doorbell.ID

        if (doorbellId == null) {
            logger.error("Could not reboot doorbell since id was null")
            return false
        }

        return when (val result = api.rebootDoorbell(doorbellId)) {
            is AuResult.Success -> {
                logger.debug("Doorbell successfully rebooted")
                true
            }
            is AuResult.Failure -> {
                logger.error("Failed to reboot doorbell", result.error)
                false
            }
        }
    }

    /**
     * forceRemove is passed straight through to the server delete call.
     */
    suspend fun removeDoorbell(context: Context, doorbell: Doorbell, forceRemove: Boolean = false): Boolean {
        val doorbellId = doorbell.ID

        if (doorbellId == null) {
            logger.error("Could not reset doorbell since id was null")
            return false
        }

        val result = api.deleteDoorbell(doorbellId, forceRemove).extractData(SimpleOperationErrorResultFactory())

        // The local row is deleted and a house sync started only when the server returned data, so
        // a failed server delete leaves local state unchanged.
        result.data?.let {
            val rowsModified = Delete()
                .from(DoorbellData::class.java)
                .where(DoorbellData_Table.doorbellID.eq(doorbell.ID))
                .executeUpdateDelete()

            logger.debug("Deleted number of doorbells: $rowsModified")

            // The sync is given the house ID of the removed doorbell so that house's local data is
            // refreshed after the row is gone.
            DatabaseSyncProxy.performHouseSync(context, doorbell.houseID)
            return true
        }

        // When there is neither data nor an error code, false is returned without logging.
        result.errorCode?.let { errorCode -> logger.warn("Failed to delete doorbell (errorCode=$errorCode)", result.error) }

        return false
    }

    /**
     * Collapses the wake-up result to a Boolean and drops the failure's error.
     */
    suspend fun requestTCPWakeUp(doorbellId: String) = when(api.sendTcpWakeUp(doorbellId)) {
        is AuResult.Success -> true
        is AuResult.Failure -> false
    }

    suspend fun requestVideo(doorbellId: String, eventId: String) = api.requestDVRVideo(doorbellId, eventId)

    /**
     * After a successful rename the doorbell is fetched again and that server copy is saved, so
     * the stored name matches the server rather than the requested string.
     */
    suspend fun setEagleCameraName(doorbellId: String, newName: String): Boolean {
        return when (val eagleCameraResult = api.updateEagleCameraName(doorbellId, newName)) {
            is AuResult.Success -> {
                val result = api.getDoorbell(doorbellId).extractData(SimpleOperationErrorResultFactory())

                result.data?.let {
                    val doorbell = Doorbell(it)
                    val doorbellData = DoorbellData(doorbell)
                    doorbellData.asyncSave()
                    // The labelled return leaves setEagleCameraName itself from inside the let
                    // block, skipping the error logging below.
                    return@setEagleCameraName true
                }

                result.errorCode?.let { errorCode -> logger.error("Failed getting camera, code: $errorCode", result.error) }

                return@setEagleCameraName false
            }
            is AuResult.Failure -> {
                logger.error("Failed to set camera name", eagleCameraResult.error)
                false
            }
        }
    }

    /**
     * The flag is inverted before sending: privacyMode = true gives {"device":{"enabled":false}},
     * and false gives enabled true.
     */
    suspend fun setPrivacyMode(doorbellId: String, privacyMode: Boolean): AuResult<Unit> {
        val jsonObject = JsonObject().apply {
            add("device", JsonObject().apply { add("enabled", JsonPrimitive(!privacyMode)) })
        }

        return api.putDoorbellPartialSetting(doorbellId, jsonObject)
    }

    /**
     * Empty and success responses both map to Success(Unit), since no body is needed.
     */
    suspend fun startFirmwareUpdate(cameraId: String): AuResult<Unit> {
        return when (val result = api.startFirmwareUpdate(cameraId)) {
            is ApiEmptyResponse,
            is ApiSuccessResponse -> AuResult.Success(Unit)
            is ApiErrorResponse -> AuResult.Failure(result.error)
        }
    }

    /**
     * Works like pairCameraWithLock: the Boolean reflects only the unpair call, and only a camera
     * already stored locally is refreshed.
     */
    suspend fun unpairCameraFromLock(cameraId: String, lockId: String): Boolean {
        val response = api.unpairCameraFromLock(cameraId, lockId)

        val isSuccessfull = response.isSuccessFul()

        if (!isSuccessfull) {
            logger.error("Error pairing camera to lock")
        } else {
            doorbellFromDB(cameraId)?.let { camera ->
                logger.info("Successfully unpaired camera from lock. Updating local DB")
                // refresh the camera from the server and write it to the db
                coUpdateDoorbellInfo(camera)
            }
        }

        return isSuccessfull
    }

    /**
     * The given doorbell is updated in place and emitted; the async save runs only after a
     * successful fetch.
     */
    fun updateDoorbellInfo(doorbell: Doorbell): Single<Doorbell> {
        return BrabeFenAPIClient.getDoorbell(doorbell.ID)
            .map { doorbell.update(it); doorbell }
            .doOnSuccess { writeToDBAsync(doorbell) }
    }

    /**
     * The local name changes and is saved only after the Single emits, so an error leaves the
     * object and row unchanged.
     */
    fun updateDoorbellName(doorbell: Doorbell, newName: String): Single<Boolean> {
        return BrabeFenAPIClient.updateDoorbellInfo(doorbell, newName)
            .doOnSuccess {
                doorbell.name = newName
                writeToDBAsync(doorbell)
            }
    }

    fun updateDoorbellsOfHouse(house: House): Single<List<Doorbell>> {
        // retry(2) resubscribes a failing refresh up to two more times, so each doorbell gets up
        // to three attempts.
        return houseRepository.refreshDeviceInfo(house.houseDoorbells(), { updateDoorbellInfo(it).retry(2) })
            .map {
                // The house's doorbell map is replaced by the refreshed map, and the returned list
                // follows that map's value order.
                house.doorbellsMap = it
                it.values.toList()
            }
    }

    /**
     * Works like setEagleCameraName: after the location changes, the doorbell is re-fetched and
     * the server copy is saved.
     */
    suspend fun updateEagleCameraLocation(doorbellId: String, locationId: String): Boolean {
        return when(val eagleCameraResult = api.updateEagleCameraLocation(doorbellId, locationId)) {
            is AuResult.Success -> {
                val result = api.getDoorbell(doorbellId).extractData(SimpleOperationErrorResultFactory())

                result.data?.let {
                    val doorbell = Doorbell(it)
                    val doorbellData = DoorbellData(doorbell)
                    doorbellData.asyncSave()
                    return@updateEagleCameraLocation true
                }

                result.errorCode?.let { errorCode -> logger.error("Failed getting camera, code: $errorCode", result.error) }

                return@updateEagleCameraLocation false
            }
            is AuResult.Failure -> {
                logger.error("Failed to set camera location", eagleCameraResult.error)
                false
            }
        }
    }

    /**
     * The API result is returned unchanged either way; the when only adds a local save on success.
     */
    suspend fun updateEagleDoorbellSettings(doorbellId: String, newSettingRequest: EagleSettingsDto): AuResult<MessageResponse> =
        api.updateEagleDoorbellSettings(doorbellId, newSettingRequest).let { result ->
            when(result) {
                is AuResult.Success -> {
                    // The local row is updated only if the doorbell is already stored; the sent
                    // settings are serialized to JSON and merged into the stored copy, with no
                    // re-fetch.
                    doorbellFromDB(doorbellId)?.let { doorbell ->
                        val json = GsonSingleton.get().toJsonTree(newSettingRequest) as JsonObject
                        val doorbellData = DoorbellData(doorbell, json)
                        doorbellData.asyncSave()
                    }
                }
                is AuResult.Failure -> result
            }

            result
        }

    /**
     * Only notificationSettings is sent, but the whole settings object is serialized into the
     * local row on success.
     */
    suspend fun updateEagleDoorbellUserSettings(doorbellId: String, settings: EagleSettingsDto): AuResult<MessageResponse> =
        api.updateEagleCameraUserSettings(doorbellId, settings.notificationSettings).let { result ->
            when(result) {
                is AuResult.Success -> {
                    doorbellFromDB(doorbellId)?.let { doorbell ->
                        val json = GsonSingleton.get().toJsonTree(settings) as JsonObject
                        val doorbellData = DoorbellData(doorbell, json)
                        doorbellData.asyncSave()
                    }
                }
                is AuResult.Failure -> result
            }

            result
        }

    /**
     * Saves synchronously on the calling thread; writeToDBAsync below queues the same save
     * instead.
     */
    fun writeToDB(doorbell: Doorbell) {
        DoorbellData(doorbell).save()
    }

    fun writeToDBAsync(doorbell: Doorbell) {
        DoorbellData(doorbell).asyncSave()
    }

    // Intermediary
    fun doorbellsFromDB() = queryAllDoorbells().map { Doorbell(it) }
}
