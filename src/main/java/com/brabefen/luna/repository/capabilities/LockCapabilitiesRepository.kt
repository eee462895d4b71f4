/*
 * Caches lock capability records in the local database and fetches them from the capabilities API.
 * getLocal returns a database-backed store keyed by lock ID, with lookups by universal device ID
 * or serial ID. getRemote returns fetchers that build LockCapabilities from the API response's
 * lock section, through RxJava or a coroutine. Callers usually fetch remotely, save locally, and
 * later attach stored capabilities to Lock objects with setLockCapabilitiesForLocks. The database
 * handle is resolved once in init and shared by every save.
 */
package com.brabefen.luna.repository.capabilities

import com.brabefen.luna.database.ModelDatabase
import com.brabefen.luna.framework.CapabilitiesRepository
import com.brabefen.luna.framework.Local
import com.brabefen.luna.framework.Remote
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.HostHardwareLockInfo
import com.brabefen.luna.model.capability.IntermediaryCapabilities
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.capability.response.deviceCapabilities.DeviceCapabilitiesResponse
import com.brabefen.luna.model.intermediary.capabilities.LockCapabilitiesData
import com.brabefen.luna.model.intermediary.capabilities.LockCapabilitiesData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.setIfNotEmptyString
import com.brabefen.luna.utils.setIfNotNull
import com.google.gson.JsonObject
import com.raizlabs.android.dbflow.config.DatabaseDefinition
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.sql.language.Select
import io.reactivex.Single
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LockCapabilitiesRepository(private val api: BrabeFenAPIClientWrapper) : CapabilitiesRepository<LockCapabilities> {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LockCapabilitiesRepository::class.java)
    }

    /**
     * Assigned in init rather than at declaration, so it holds the DBFlow definition for
     * ModelDatabase from construction onward.
     */
    private val database: DatabaseDefinition

    /**
     * Each call builds a new anonymous store, so its cached Select and Delete builders belong to
     * that instance only.
     */
    override fun getLocal(): Local<LockCapabilities> {
        return object : Local<LockCapabilities> {
            override fun saveDeviceCapabilities(deviceID: String, capabilities: LockCapabilities) {
                // Saving replaces any row for the same lock ID: the existing row is looked up by
                // lock ID, deleted if present, and then a fresh row is written.
                val existing = getLocal().getDeviceCapabilities(deviceID)
                if (existing != null) {
                    deleteCapabilities(deviceID)
                }
                logger.debug("Saving capabilities of lock {} to the database", BrabeFenUtils.idLogHash(deviceID))
                LockCapabilitiesData.toDB(deviceID, capabilities).saveSync(getModelDatabase())
            }

            override fun getDeviceCapabilities(deviceID: String?): LockCapabilities? {
                // A null deviceID skips the query and yields null; otherwise the first row whose
                // lock ID matches is converted through the builder.
                val lock: LockCapabilitiesData? = if (deviceID != null) select().from(LockCapabilitiesData::class.java)
                    .where(LockCapabilitiesData_Table.LockID_LockID.eq(deviceID)).querySingle() else null
                return lock?.let { LockCapabilities.Builder().fromDB(it).build() }
            }

            // Looks up by universal device ID first, then falls back to the serial ID
            override fun getDeviceCapabilities(udID: String?, serialID: String?): LockCapabilities? {
                var lockCapabilitiesData: LockCapabilitiesData? = null

                if (udID != null)
                    lockCapabilitiesData = select().from(LockCapabilitiesData::class.java)
                        .where(LockCapabilitiesData_Table.udID.eq(udID)).querySingle()
                // The serial lookup runs only when udID is null or matched no row, so a udID match
                // takes priority even if the serial ID points at another row; both null returns
                // null.
                if (lockCapabilitiesData == null && serialID != null)
                    lockCapabilitiesData = select().from(LockCapabilitiesData::class.java)
                        .where(LockCapabilitiesData_Table.serialID.eq(serialID)).querySingle()

                return lockCapabilitiesData?.let { LockCapabilities.Builder().fromDB(it).build() }
            }

            override fun deleteCapabilities(deviceID: String) {
                delete().from(LockCapabilitiesData::class.java).where(LockCapabilitiesData_Table.LockID_LockID.eq(deviceID)).executeUpdateDelete()
            }

            /**
             * The Select is created on first use, and the same instance is returned by every later
             * select() call on this store.
             */
            private val selectLazy: Lazy<Select> = lazy { createSelect() }

            private fun createSelect(): Select {
                return SQLite.select()
            }

            private fun select(): Select {
                return selectLazy.value
            }

            /**
             * Like selectLazy, one Delete instance is created lazily and reused for each
             * deleteCapabilities call.
             */
            private val deleteLazy: Lazy<Delete> = lazy { createDelete() }

            private fun createDelete(): Delete {
                return Delete()
            }

            private fun delete(): Delete {
                return deleteLazy.value
            }

        }
    }

    fun getModelDatabase(): DatabaseDefinition {
        return database
    }

    override fun getRemote(): Remote<LockCapabilities> {
        return object : Remote<LockCapabilities> {
            override fun getDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<LockCapabilities> {
                // This path calls the BrabeFenAPIClient object directly, not the injected api
                // wrapper used by the coroutine variant.
                return BrabeFenAPIClient.getDeviceCapabilities(capabilitiesInput)
                    .map { response: DeviceCapabilitiesResponse ->
                        val capabilities: LockCapabilities
                        val builder: LockCapabilities.Builder = LockCapabilities.Builder().fromAPI(response.lock)
                        val lockCapabilities: MutableList<IntermediaryCapabilities> = mutableListOf()
                        builder.relatedCapabilities.addAll(lockCapabilities)
                        capabilities = builder.build()
                        capabilities
                    }
            }

            override suspend fun getDeviceCapabilitiesCoroutine(capabilitiesInput: CapabilitiesInput): AuResult<LockCapabilities> {
                // Empty or null string inputs are left out of the query map, and productID and
                // productTypeID are added as strings only when non-null. For example, an input
                // with only a serial number and productID 7 sends serialNumber, productID "7" and
                // topLevelHost "true".
                val params: MutableMap<String, String?> = mutableMapOf()
                setIfNotEmptyString(params, "udID", capabilitiesInput.universalDeviceID)
                setIfNotEmptyString(params, "hID", capabilitiesInput.hostID)
                setIfNotEmptyString(params, "hhID", capabilitiesInput.hostHardwareID)
                setIfNotEmptyString(params, "deviceType", capabilitiesInput.deviceType)
                setIfNotEmptyString(params, "deviceID", capabilitiesInput.deviceID)
                setIfNotEmptyString(params, "serialNumber", capabilitiesInput.serialNumber)
                setIfNotNull(params, "productID", capabilitiesInput.productID?.toString())
                setIfNotNull(params, "productTypeID", capabilitiesInput.productTypeID?.toString())
                // topLevelHost is sent as "true" on every request, whatever the input.
                params["topLevelHost"] = "true"

                // The map extension transforms the success value with the same builder steps as
                // the Rx path, producing an AuResult of LockCapabilities.
                return api.getDeviceCapabilitiesSuspendedV2(params.toMap())
                    .map { success ->
                        val capabilities: LockCapabilities
                        val builder: LockCapabilities.Builder = LockCapabilities.Builder().fromAPI(success.value.lock)
                        val lockCapabilities: MutableList<IntermediaryCapabilities> = mutableListOf()
                        builder.relatedCapabilities.addAll(lockCapabilities)
                        capabilities = builder.build()
                        capabilities
                    }
            }

            override fun updateHostHardwareInfo(hostHardwareID: String, capabilities: LockCapabilities) {
                // blockingGet blocks the calling thread until the host hardware JSON arrives, and
                // rethrows any error from the Single. The result is written onto the passed
                // capabilities object.
                val hostHardwareJson: JsonObject = BrabeFenAPIClient.getHostHardwareInfo(hostHardwareID).blockingGet()
                capabilities.hostHardwareLockInfo = HostHardwareLockInfo.fromJson(hostHardwareJson)
            }

        }
    }

    fun setLockCapabilitiesForLocks(locks: List<Lock>) {
        for (lock in locks.iterator()) {
            // Every lock is assigned whatever is stored under its ID, so a lock with no stored row
            // ends up with null capabilities, replacing any previous value.
            lock.capabilities = getLocal().getDeviceCapabilities(lock.id)
        }
    }

    init {
        // DBFlow must already be initialised when this repository is constructed, because the
        // database definition is looked up here.
        this.database = FlowManager.getDatabase(ModelDatabase::class.java)
    }
}
