/*
 * Keeps bridge capabilities per serial number in a local table, as the JSON text the server
 * returned. getBridgeCapabilities reads the stored row first and goes to the server only when no
 * row exists. getBridgeCapabilitiesAndUpdate always goes to the server, saves the row again and
 * drops the parsed value. Table reads and writes made while fetching run on the IO dispatcher.
 */
package com.brabefen.luna.repository.capabilities

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.capability.BridgeCapabilities
import com.brabefen.luna.model.intermediary.capabilities.BridgeCapabilitiesData
import com.brabefen.luna.model.intermediary.capabilities.BridgeCapabilitiesData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bridge capabilities by serial number: as the server gives them, kept on the phone once fetched. */
class BridgeCapabilitiesRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    /** The stored capabilities of the bridge; fetched and stored first when none are stored. */
    suspend fun getBridgeCapabilities(serialNumber: String): AuResult<BridgeCapabilities> =
        stored(serialNumber)?.let { AuResult.Success(it) } ?: fetchAndStore(serialNumber)

    /** Fetches the bridge's capabilities again and stores them. */
    suspend fun getBridgeCapabilitiesAndUpdate(serialNumber: String): AuResult<Unit> =
        when (val result = fetchAndStore(serialNumber)) {
            is AuResult.Success -> AuResult.Success(Unit)
            is AuResult.Failure -> result
        }

    /**
     * Removes only the stored row, so the next getBridgeCapabilities for this serial fetches from
     * the server again. Unlike the reads, this runs on the calling thread.
     */
    fun deleteBridgeCapabilities(serialNumber: String) {
        Delete.table(BridgeCapabilitiesData::class.java, BridgeCapabilitiesData_Table.serialNumber.eq(serialNumber))
    }

    /**
     * Null when no row exists for the serial. The stored JSON is parsed again on every read, so
     * Gson's parse error surfaces here if a row's text does not parse.
     */
    private suspend fun stored(serialNumber: String): BridgeCapabilities? = withContext(Dispatchers.IO) {
        SQLite.select().from(BridgeCapabilitiesData::class.java)
            .where(BridgeCapabilitiesData_Table.serialNumber.eq(serialNumber))
            .querySingle()
            ?.let { GsonSingleton.get().fromJson(it.capabilities, BridgeCapabilities::class.java) }
    }

    private suspend fun fetchAndStore(serialNumber: String): AuResult<BridgeCapabilities> {
        // The capabilities endpoint takes a device type, so the query names the bridge type
        // alongside the serial.
        val params = mapOf("serialNumber" to serialNumber, "deviceType" to AAEDeviceType.BRIDGE.toQueryString())
        return when (val result = api.getDeviceCapabilitiesSuspendedV2(params)) {
            is AuResult.Success -> {
                // A successful answer without a bridge section becomes a Failure, so nothing is
                // stored and the caller gets an error instead of empty capabilities.
                val json = result.value.bridge
                    ?: return AuResult.Failure(IllegalStateException("No bridge capabilities for $serialNumber"))
                // The JSON text is saved before it is parsed, so stored() later parses exactly
                // what the server sent, the same way as the next line does.
                withContext(Dispatchers.IO) { BridgeCapabilitiesData(serialNumber, json.toString()).save() }
                AuResult.Success(GsonSingleton.get().fromJson(json, BridgeCapabilities::class.java))
            }
            is AuResult.Failure -> result
        }
    }
}
