/*
 * Pushes connection credentials to a device in six fixed steps: save the current state through the
 * archiver, discover the device, connect through the delegate, push credentials over the returned
 * connection interface, disconnect, then restore the saved state. When a step reports an error,
 * the method returns a ConnectionProvisioningErrorCode wrapping that step's error, and any thrown
 * Exception becomes UNKNOWN_FAILURE. A local bit mask records which steps finished. The finally
 * block reads that mask to disconnect or restore state when the flow stopped partway. The same
 * archived map is handed to saveState and later to restoreState.
 */
package com.brabefen.luna.wifi.setup.push

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.logErrorCode
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceConnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.PushCredentialErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionDelegate
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionInterface
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionSetupOrchestrator
import com.brabefen.luna.wifi.setup.push.intf.DeviceDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.intf.DeviceStateArchiver
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Progress for each call is kept in local variables, so the orchestrator itself holds no progress
 * between calls; the class is open and its collaborators are public vals.
 */
open class BaseDeviceConnectionSetupOrchestrator(
    val mDeviceStateArchiver: DeviceStateArchiver,
    val mDeviceDiscoveryAgent: DeviceDiscoveryAgent,
    val mDeviceConnectionDelegate: DeviceConnectionDelegate,
) : DeviceConnectionSetupOrchestrator {
    /**
     * Expects a single flag. A combined mask such as 5 falls to the else branch, which is why the
     * steps pass their own flag here rather than currentState.
     */
    private fun logState(state: Int) {
        when (state) {
            STATE_NOT_STARTED -> logger.info("Push Credentials: Started")
            STATE_ARCHIVED -> logger.info("Push Credentials: Archived")
            STATE_DISCOVERED -> logger.info("Push Credentials: Discovered")
            STATE_CONNECTED -> logger.info("Push Credentials: Connected")
            STATE_CREDENTIALS_PUSHED -> logger.info("Push Credentials: Credentials Pushed")
            STATE_DISCONNECTED -> logger.info("Push Credentials: Disconnected")
            STATE_UNARCHIVED -> logger.info("Push Credentials: Unarchived")
            STATE_FAILED -> logger.error("Push Credentials: Failed")
            else -> logger.info("Push Credentials: State($state) Unknown")
        }
    }

    /**
     * Returns a success result only after all six steps pass. Because run is inline, each return
     * inside a run block leaves this whole method, and the finally block still runs afterwards.
     */
    override fun pushConnectionCredentials(
        deviceInfo: DeviceInfo,
        connectionCredentials: ConnectionCredentials,
        timeoutMs: Int
    ): BasicOperationResult<Unit, ConnectionProvisioningErrorCode, Throwable> {
        // Bit mask of completed steps; for example, archive, discover and connect give 1|2|4 = 7,
        // and a later failure adds 4096 to make 4103.
        var currentState = STATE_NOT_STARTED
        // The finally block reads these two lateinit values only when STATE_CONNECTED is set, and
        // both are assigned before that flag is set, so it never reads them uninitialized.
        lateinit var deviceDiscoveryInfo: DiscoveryInfo
        lateinit var connectionInterface: DeviceConnectionInterface

        logger.info("pushConnection")
        logState(currentState)

        // saveState fills this map and restoreState receives it back, both in the normal flow and
        // in the precautionary restore.
        val archivedState: MutableMap<String, Any?> = linkedMapOf()

        try {
            run {
                val result = mDeviceStateArchiver.saveState(archivedState)
                if (result.errorCode != null) {
                    // STATE_ARCHIVED stays clear here, so the finally block does not try to
                    // restore a state that was never saved.
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    return BasicOperationResult(
                        ConnectionProvisioningErrorCode.STATE_SAVE_FAILED, result.error)
                }

                logState(STATE_ARCHIVED)
                currentState = currentState or STATE_ARCHIVED
            }

            run {
                val result = mDeviceDiscoveryAgent.discover(deviceInfo)
                if (result.errorCode != null) {
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    return BasicOperationResult(
                        ConnectionProvisioningErrorCode.DISCOVERY_FAILED, result.error
                    )
                }

                // Reached only when errorCode is null.
                deviceDiscoveryInfo = result.requireSuccess()
                logState(STATE_DISCOVERED)
                currentState = currentState or STATE_DISCOVERED
            }

            run {
                val result = mDeviceConnectionDelegate
                    .connect(deviceInfo, deviceDiscoveryInfo, timeoutMs)
                if (result.errorCode != null) {
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    // Only ILLEGAL_DEVICE_STATE gets its own code. CONNECTION_FAILED and
                    // ILLEGAL_ARGUMENT fall through to COMMUNICATION_CONNECTION_FAILED below,
                    // ILLEGAL_ARGUMENT after an extra log line.
                    when (errorCode) {
                        // The empty branch deliberately falls through to the generic connection
                        // failure.
                        DeviceConnectionErrorCode.CONNECTION_FAILED -> { }
                        DeviceConnectionErrorCode.ILLEGAL_DEVICE_STATE -> {
                            return BasicOperationResult(
                                ConnectionProvisioningErrorCode
                                    .COMMUNICATION_CONNECTION_UNAVAILABLE, result.error
                            )
                        }
                        DeviceConnectionErrorCode.ILLEGAL_ARGUMENT -> {
                            logger.error("Something happened.  Please check that the different adapters are compatible with each other")
                        }
                    }
                    // STATE_CONNECTED was never set, so the finally block skips the disconnect but
                    // still restores state, because STATE_ARCHIVED is set.
                    return BasicOperationResult(
                        ConnectionProvisioningErrorCode.COMMUNICATION_CONNECTION_FAILED,
                        result.error
                    )
                }

                connectionInterface = result.requireSuccess()
                logState(STATE_CONNECTED)
                currentState = currentState or STATE_CONNECTED
            }

            run {
                val result = connectionInterface
                    .pushCredentials(deviceInfo, deviceDiscoveryInfo, connectionCredentials)
                if (result.errorCode != null) {
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    // Any push error other than INCORRECT_CREDENTIALS becomes
                    // COMMUNICATIONS_BROKE_DOWN. With mask 1|2|4|4096 the finally block then
                    // disconnects and restores.
                    val error = when(errorCode) {
                        PushCredentialErrorCode.INCORRECT_CREDENTIALS ->
                            ConnectionProvisioningErrorCode.INCORRECT_CREDENTIALS
                        else -> ConnectionProvisioningErrorCode.COMMUNICATIONS_BROKE_DOWN
                    }
                    return BasicOperationResult(error, result.error)
                }

                logState(STATE_CREDENTIALS_PUSHED)
                currentState = currentState or STATE_CREDENTIALS_PUSHED
            }

            run {
                val result = mDeviceConnectionDelegate
                    .disconnect(deviceInfo, deviceDiscoveryInfo, connectionInterface)
                // On failure STATE_DISCONNECTED stays clear, so the finally block calls disconnect
                // a second time.
                if (result.errorCode != null) {
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    return BasicOperationResult(
                        ConnectionProvisioningErrorCode.COMMUNICATION_DISCONNECTION_FAILED, result.error
                    )
                }

                logState(STATE_DISCONNECTED)
                currentState = currentState or STATE_DISCONNECTED
            }

            run {
                // On failure STATE_UNARCHIVED stays clear, so the finally block calls restoreState
                // again with the same map.
                val result = mDeviceStateArchiver.restoreState(archivedState)
                if (result.errorCode != null) {
                    currentState = currentState or STATE_FAILED
                    val errorCode = result.errorCode!!
                    logState(STATE_FAILED)
                    logErrorCode(logger, errorCode, result.error)
                    return BasicOperationResult(
                        ConnectionProvisioningErrorCode.STATE_RESTORATION_FAILED, result.error
                    )
                }

                logState(STATE_UNARCHIVED)
                currentState = currentState or STATE_UNARCHIVED

                logger.info("Push Credentials: Completed successfully")
                // The mask is now 63, so both checks in the finally block are false and no cleanup
                // runs.
                return BasicOperationResult(Unit)
            }
        } catch (e: Exception) {
            // Only Exception is caught; an Error propagates to the caller after the finally block
            // has run.
            logger.error("Unexpected exception caught.", e)
            currentState = currentState or STATE_FAILED
            logState(STATE_FAILED)
            val errorCode = ConnectionProvisioningErrorCode.UNKNOWN_FAILURE
            logErrorCode(logger, errorCode, e)
            return BasicOperationResult(errorCode, e)
        } finally {
            // Undo whatever the flow left half done: an open connection, then the saved state.
            if (currentState and STATE_CONNECTED != 0
                && currentState and STATE_DISCONNECTED == 0) {
                // An infix call binds tighter than !=, so each test is (mask and flag) != 0. For
                // example, mask 4111 (a push failure) has CONNECTED set and DISCONNECTED clear, so
                // it reaches this branch.
                logger.warn("Could not complete disconnection from the connected " +
                    "device normally.  Calling disconnect as a precautionary step.")
                try {
                    // A failure here is only logged and does not change the result already chosen.
                    // Exceptions are caught, because one escaping from finally would replace the
                    // return value.
                    val result = mDeviceConnectionDelegate
                        .disconnect(deviceInfo, deviceDiscoveryInfo, connectionInterface)
                    val errorCode = result.errorCode
                    if (errorCode != null) {
                        logErrorCode(logger, errorCode, result.error)
                    }
                    logger.info("Precautionary disconnect complete")
                }
                catch (e: Exception) {
                    logger.warn("Precautionary disconnect failed", e)
                }
            }

            // For example, a discovery failure gives mask 1|4096 = 4097: ARCHIVED is set and
            // UNARCHIVED is clear, so state is restored here.
            if (currentState and STATE_ARCHIVED != 0
                && currentState and STATE_UNARCHIVED == 0) {
                logger.warn("Could not complete original state restoration normally.  Calling state restoration as a precautionary step.")
                try {
                    // The returned result is ignored; only a thrown exception is logged.
                    mDeviceStateArchiver.restoreState(archivedState)
                    logger.info("Precautionary state restoration complete")
                }
                catch (e: Exception) {
                    logger.warn("Precautionary state restoration failed", e)
                }
            }
        }
    }

    companion object {
        // Progress flags of a credential push; they are combined into a bit mask.
        private const val STATE_NOT_STARTED = 0
        /**
         * Each flag is a distinct power of two, so ORing them never collides. STATE_FAILED (4096)
         * sits above all the step bits, and STATE_NOT_STARTED adds nothing to the mask.
         */
        private const val STATE_ARCHIVED = 1
        private const val STATE_DISCOVERED = 2
        private const val STATE_CONNECTED = 4
        private const val STATE_CREDENTIALS_PUSHED = 8
        private const val STATE_DISCONNECTED = 16
        private const val STATE_UNARCHIVED = 32
        private const val STATE_FAILED = 4096

        /**
         * The companion belongs to the base class, so subclasses log under this same simple-name
         * logger.
         */
        val logger: Logger = LoggerFactory.getLogger(BaseDeviceConnectionSetupOrchestrator::class.java.simpleName)
    }
}
