package com.brabefen.luna.repository

import com.brabefen.luna.database.devices.KeypadCapabilitiesDao
import com.brabefen.luna.database.devices.KeypadCapabilitiesEntity
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import javax.inject.Inject
import kotlinx.coroutines.rx2.rxSingle

/**
 * The capabilities of keypads, by serial number: read from the database, fetched from the cloud's
 * capabilities endpoint when missing or when a refresh is asked for.
 */
class KeypadCapabilitiesRepository @Inject constructor(
    private val api: BrabeFenAPIClientWrapper,
    private val dao: KeypadCapabilitiesDao,
) {

    /** The saved capabilities of the keypad, else the cloud's (not saved). */
    suspend fun getKeypadCapabilities(serialNumber: String): AuResult<KeypadCapabilitiesEntity> =
        dao.getCapabilities(serialNumber)?.let { AuResult.Success(it) } ?: fetch(serialNumber)

    fun getKeypadCapabilitiesRx(serialNumber: String): Single<AuResult<KeypadCapabilitiesEntity>> =
        rxSingle { getKeypadCapabilities(serialNumber) }

    /** Fetches the keypad's capabilities from the cloud and saves them. */
    fun getKeypadCapabilitiesAndUpdateRx(serialNumber: String): Single<AuResult<KeypadCapabilitiesEntity>> =
        rxSingle {
            fetch(serialNumber).also { if (it is AuResult.Success) dao.saveCapabilities(it.value) }
        }

    /** A keypad with fingerprint support, as its saved capabilities say. */
    fun isPandoraDevice(serialNumber: String): Boolean =
        dao.getCapabilities(serialNumber)?.supportsFingerprintCredential == true

    private suspend fun fetch(serialNumber: String): AuResult<KeypadCapabilitiesEntity> {
        val params = mapOf("serialNumber" to serialNumber, "deviceType" to "keypad")
        return when (val result = api.getDeviceCapabilitiesSuspendedV2(params)) {
            is AuResult.Failure -> result
            is AuResult.Success -> {
                val keypad = result.value.keypad
                    ?: return AuResult.Failure(NoSuchElementException("No keypad capabilities for $serialNumber"))
                AuResult.Success(
                    KeypadCapabilitiesEntity(
                        serialNumber,
                        keypad.get("settingsVersion")?.takeUnless { it.isJsonNull }?.asString,
                        keypad.get("supportsFingerprintCredential")?.takeUnless { it.isJsonNull }?.asBoolean == true,
                    )
                )
            }
        }
    }
}
