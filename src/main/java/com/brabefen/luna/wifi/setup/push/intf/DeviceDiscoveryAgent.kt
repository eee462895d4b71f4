/*
 * Declares how a device is found, and adds a helper that fetches a device's bridge public key
 * through the API client by its serial number. The suspending variant does the work and maps each
 * response kind to a key or null. The blocking variant wraps it in runBlocking, so it holds the
 * calling thread until the request ends.
 */
package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceDiscoveryErrorCode
import com.brabefen.luna.wifi.setup.push.impl.ap.PublicKeyData
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/** Finds the device a [DeviceInfo] names and what is needed to connect to it. */
interface DeviceDiscoveryAgent {
    /**
     * Blocking call; an interrupt while it waits surfaces as InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun discover(deviceInfo: DeviceInfo): BasicOperationResult<DiscoveryInfo, DeviceDiscoveryErrorCode, Throwable>
}

// Fetches the bridge public key of the device; null on an empty or error response.
suspend fun DeviceDiscoveryAgent.coGetBridgePublicKey(
    deviceInfo: DeviceInfo,
    api: BrabeFenAPIClientWrapper,
): PublicKeyData? {
    // The logger is named after the receiver's runtime class, so each implementation logs under
    // its own name.
    val logger = LoggerFactory.getLogger(this::class.java.simpleName)

    val serialNumber = deviceInfo.identification.device.serialNumber

    return when (val response = api.getBridgePublicKey(serialNumber)) {
        is ApiSuccessResponse -> {
            logger.info("Public key found")
            response.body
        }
        is ApiEmptyResponse -> {
            logger.error("Empty body(${response.code})")
            null
        }
        is ApiErrorResponse -> {
            // Reading the error body is blocking stream I/O, so it is moved to the IO dispatcher.
            // When the response carried no body the value is null and is logged as such.
            val errorBody = withContext(Dispatchers.IO) {
                response.errorBody?.string()
            }
            logger.warn("Could not get device key(errorBody=$errorBody)", response.error)
            null
        }
    }
}

/**
 * Blocks the current thread until the suspending fetch completes. runBlocking throws
 * InterruptedException if this thread is interrupted while waiting.
 */
@Throws(InterruptedException::class)
fun DeviceDiscoveryAgent.getBridgePublicKey(
    deviceInfo: DeviceInfo,
    api: BrabeFenAPIClientWrapper,
): PublicKeyData? = runBlocking {
    coGetBridgePublicKey(deviceInfo, api)
}
