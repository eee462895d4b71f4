/*
 * Holds a lock with an open BLE connection and sends Wi-Fi credentials to it, blocking until the
 * lock answers. pushCredentials accepts only BleLocalWifiRemote devices, and pushWifiCredentials
 * picks the 400-series or the general send call. A failed send is mapped from its exception
 * message to a PushCredentialErrorCode. disconnect closes the BLE connection synchronously.
 */
package com.brabefen.luna.wifi.setup.push.impl.ble

import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.PushCredentialErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionInterface
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * mLock is the lock whose BLE connection the delegate opened; every call on this instance goes
 * through that connection.
 */
class NonSdkBleDeviceConnectionInterface(val mLock: Lock) : DeviceConnectionInterface {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(NonSdkBleDeviceConnectionInterface::class.java.simpleName)
    }

    private fun pushWifiCredentials(deviceInfo: DeviceInfo, connectionCredentials: ConnectionCredentials.WifiCredentials): BasicOperationResult<Unit, PushCredentialErrorCode, Throwable> {
        return try {
            logger.info("Pushing credentials to lock")
            // Both branches block on blockingGet, so this method returns only after the lock
            // answers or the call throws.
            if (mLock.is400SeriesLock()) {
                // 400 series credentials
                // DO NOT USE COROUTINES FOR THIS ONE
                logger.debug(
                    "(400 series) result=${
                        mLock.sendNetworkCredentialTo400SeriesLock(
                            connectionCredentials.ssid,
                            connectionCredentials.password
                        ).blockingGet()
                    }"
                )
            } else {
                // non 400 series credentials
                logger.debug(
                    "result=${
                        mLock.sendNetworkCredentialToLock(
                            connectionCredentials.ssid,
                            connectionCredentials.password
                        ).blockingGet()
                    }"
                )
            }
            // This line runs only when blockingGet returned; the returned value is only logged, so
            // any value it gives counts as success.
            logger.info("Credentials sent successfully to ${deviceInfo.identification.device.id}")
            BasicOperationResult(Unit)
        } catch (e: Exception) {
            logger.error(e.message, e)
            // The match is on the exact message text: "WRONG_KEY" gives INCORRECT_CREDENTIALS,
            // "NOT_FOUND" gives SSID_NOT_FOUND, and any other text or a null message gives
            // UNKNOWN.
            BasicOperationResult(when (e.message) {
                "WRONG_KEY"  -> PushCredentialErrorCode.INCORRECT_CREDENTIALS
                "NOT_FOUND"  -> PushCredentialErrorCode.SSID_NOT_FOUND
                else         -> PushCredentialErrorCode.UNKNOWN
            }, e)
        }
    }

    /**
     * This returns true once closeBLConnection completes inside runBlocking, which blocks the
     * caller until then.
     */
    override fun disconnect(): Boolean {
        runBlocking {
            mLock.closeBLConnection()
        }
        return true
    }

    override fun pushCredentials(
        deviceInfo: DeviceInfo,
        deviceDiscoveryInfo: DiscoveryInfo,
        connectionCredentials: ConnectionCredentials
    ): BasicOperationResult<Unit, PushCredentialErrorCode, Throwable> {
        val connectedDevice = deviceInfo.identification.device
        logger.debug("device: $connectedDevice")

        return when (connectedDevice) {
            is ConnectedDevice.BleLocalWifiRemote -> {
                // The cast happens outside pushWifiCredentials' try, so credentials that are not
                // WifiCredentials throw here instead of becoming an error result.
                pushWifiCredentials(deviceInfo, connectionCredentials as ConnectionCredentials.WifiCredentials)
            }
            else -> {
                // Other device types get UNKNOWN with an IllegalArgumentException that names both
                // the device type and its concrete class.
                val error = PushCredentialErrorCode.UNKNOWN
                val errorTypeLogTag = "defined by class ${connectedDevice::class.simpleName}"
                logger.error(errorTypeLogTag)
                val message = "Cannot push credentials to unhandled device type ${connectedDevice.type} $errorTypeLogTag"
                BasicOperationResult(error, IllegalArgumentException(message))
            }
        }
    }
}
