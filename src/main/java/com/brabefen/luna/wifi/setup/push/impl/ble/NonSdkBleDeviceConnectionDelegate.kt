/*
 * Opens and closes a BLE connection to a lock for the Wi-Fi setup push flow, turning the lock's
 * asynchronous connection stream into a blocking call with a timeout. connect and disconnect
 * accept only BleLocalWifiRemote devices and return ILLEGAL_ARGUMENT for any other type.
 * openConnection subscribes to the lock's connection stream with two handlers that share one
 * FutureResult, then waits on it for up to timeoutMs. The first handler to set a result decides
 * the outcome: success wraps the lock in a NonSdkBleDeviceConnectionInterface, and an
 * authorization failure or a stream error yields CONNECTION_FAILED.
 */
package com.brabefen.luna.wifi.setup.push.impl.ble

import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.thread.FutureResult
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceConnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceDisconnectionErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionDelegate
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionInterface
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NonSdkBleDeviceConnectionDelegate : DeviceConnectionDelegate {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(NonSdkBleDeviceConnectionDelegate::class.java.simpleName)
        /**
         * Handle the result when the lock emits one. If we connected, set a new NonSdkBleDeviceConnectionInterface.
         * If there was an authorization error, set that.
         * Otherwise there are still updates to come, so leave the result unset.
         */
        private fun handleLockResult(result: FutureResult<BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable>>, lock: Lock) {
            // Order matters: an open connection is checked first, so a lock that is connected wins
            // over any error value still recorded on it.
            when {
                lock.hasOpenBLConnection() -> {
                    logger.info("Connection successful")
                    result.set(BasicOperationResult(NonSdkBleDeviceConnectionInterface(lock)))
                }
                // Only AuthorizationFailed ends the wait early; any other error value falls to the
                // else branch and keeps waiting until the timeout or a stream error.
                lock.bluetoothConnectionError == BrabeFenBluetoothManager.GetConnectionError.AuthorizationFailed -> {
                    val error = DeviceConnectionErrorCode.CONNECTION_FAILED
                    logger.error("Connection failed: ${lock.bluetoothConnectionError}")
                    result.set(
                        BasicOperationResult(
                            error,
                            IllegalStateException("code=${lock.bluetoothConnectionError}")
                        )
                    )
                    // Clearing the error after reporting it means the AuthorizationFailed branch
                    // does not match again for the same stale value on a later emission or
                    // attempt.
                    lock.clearBluetoothConnectionError()
                }
                else -> logger.info("Still waiting for connection")
            }
        }

        /**
         * Handles messages emitted from the Connection initiate update.
         */
        private val handleConnectionInteraction = fun(result: FutureResult<BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable>>) = fun (it: Lock) {
            // The outer function binds the FutureResult once and returns a per-emission handler,
            // so every Lock emitted during one openConnection call reports into the same future.
            Companion.handleLockResult(result, it)
        }

        /**
         * Handles messages error from the Connection initiate update.
         */
        private val handleConnectionInteractionError = fun(result: FutureResult<BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable>>) = fun (it: Throwable) {
            logger.error("Connection failed with error", it)
            // A stream error ends the wait at once with CONNECTION_FAILED and carries the
            // throwable, rather than running out the timeout.
            result.set(BasicOperationResult(DeviceConnectionErrorCode.CONNECTION_FAILED, it))
        }
    }

    /**
     * The Boolean returned by the interface's disconnect is not consulted, so this reports success
     * whenever the call returns without throwing.
     */
    private fun disconnectBlocking(connectionInterface: DeviceConnectionInterface): BasicOperationResult<Unit, DeviceDisconnectionErrorCode, Throwable> {
        // runBlocking holds the calling thread until disconnect finishes, which gives the
        // synchronous result that DeviceConnectionDelegate's signature requires.
        runBlocking {
            connectionInterface.disconnect()
        }
        return BasicOperationResult(Unit)
    }

    override fun connect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        timeoutMs: Int
    ): BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable> {
        // For BleLocalWifiRemote, discoveryInfo must be a NonSdkBleLockDiscoveryInfo, because the
        // cast here throws for any other type and connect does not catch it.
        return when (val device = deviceInfo.identification.device) {
            is ConnectedDevice.BleLocalWifiRemote -> {
                // local ble, wifi remote
                openConnection(discoveryInfo as NonSdkBleLockDiscoveryInfo, timeoutMs)
            }
            else -> {
                BasicOperationResult(DeviceConnectionErrorCode.ILLEGAL_ARGUMENT, IllegalArgumentException("Unhandled device type ${device.type}.  Cannot connect."))
            }
        }
    }

    override fun disconnect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        connectionInterface: DeviceConnectionInterface
    ): BasicOperationResult<Unit, DeviceDisconnectionErrorCode, Throwable> {
        return when (val device = deviceInfo.identification.device) {
            is ConnectedDevice.BleLocalWifiRemote -> {
                // local ble, wifi remote
                disconnectBlocking(connectionInterface)
            }
            else -> {
                BasicOperationResult(
                    DeviceDisconnectionErrorCode.ILLEGAL_ARGUMENT,
                    IllegalArgumentException("Unhandled device type ${device.type}.  Cannot disconnect.")
                )
            }
        }
    }

    fun openConnection(discoveryInfo: NonSdkBleLockDiscoveryInfo, timeoutMs: Int): BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable> {
        val resultTemp: FutureResult<BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable>> = FutureResult()
        var disposable: Disposable? = null
        try {
            // The handlers may set resultTemp before get is called; the future keeps that value
            // for the wait that follows.
            disposable = discoveryInfo.lock
                .openBLConnection(null)
                .subscribe(handleConnectionInteraction(resultTemp), handleConnectionInteractionError(resultTemp))
            // Waits up to timeoutMs milliseconds. For example, 5000 becomes 5000L and waits at
            // most five seconds for a handler to set a result.
            return resultTemp.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch(e: Exception) {
            // Any exception thrown while subscribing or waiting is returned as CONNECTION_FAILED
            // with that exception attached.
            return BasicOperationResult(DeviceConnectionErrorCode.CONNECTION_FAILED, e)
        } finally {
            // Disposing in finally stops listening on every exit path, so late emissions cannot
            // set the future after the call has returned.
            disposable?.dispose()
        }
    }
}
