/*
 * Factory-resets a lock over its BLE connection and then reports the reset to the server.
 * resetLock checks the connection and reloads the lock's capabilities from the remote repo into
 * instance fields. It maps the three capability flags to a ResetLockType, sends that type's soft
 * or hard command list one command at a time, and only then calls factoryResetLock on the server.
 * The first failing step returns an AuResult.Failure carrying a LockResetterError and nothing
 * after it runs. resetLockAsync exposes the same flow as a CompletableFuture.
 */
package com.quabevan.ble.connection.synchronizers

import androidx.annotation.VisibleForTesting
import com.quabevan.BrabeFen
import com.quabevan.Log
import com.quabevan.base.device.model.HostLockProtocol
import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.data.RemoteDataRepo
import com.quabevan.model.data.capabilities.Capabilities
import com.quabevan.network.AuResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

class LockResetter(
    private val lockConnection: Connection
) {
    /**
     * Read once when the resetter is built; every capabilities fetch and server reset call goes
     * through this repo.
     */
    private val remoteRepo: RemoteDataRepo = BrabeFen.remoteRepo

    /**
     * Assigned only by fetchCapabilities. sendResetCommands checks that it is initialized before
     * any command is sent or the server is called with it.
     */
    private lateinit var lockId: String
    private lateinit var capabilities: Capabilities.LockCapabilities

    /**
     * Shared between fetchCapabilities and sendResetCommands, so each resetLock call overwrites
     * them before they are read.
     */
    private var isStandalone = false
    private var supportsGNP = false
    private var hostLockRequiresAuthorization = false

    /**
     * If the id is missing or the server call fails, it only logs. The flags keep their previous
     * values (false on the first call), and if the id was found the reset still goes ahead with them.
     */
    private suspend fun fetchCapabilities() {
        print("Retrieving capabilities from server")
        // With no id the method returns before any server call and leaves lockId unset, which
        // sendResetCommands turns into a "Lock id is missing." failure.
        lockId = lockConnection.lock.id ?: run {
            Log.e(TAG, "device id is null")
            return
        }

        when (
            val result =
                remoteRepo.getDeviceCapabilities("lock", lockId)
        ) {
            is AuResult.Success -> {
                val allCapabilities = result.value
                // Missing lock capabilities return here before the flags are updated.
                capabilities = allCapabilities.lock ?: run {
                    Log.e(TAG, "The 'lock' capabilities could not be found.  Please make sure you are providing a valid Lock's id.")
                    return
                }
                print("Successfully retrieved capabilities: $capabilities")

                // Null fields count as false, and supportsGNP is true only when supportedProtocols
                // is present and contains GNP.
                isStandalone = capabilities.standalone ?: false
                supportsGNP = capabilities.supportedProtocols?.contains(HostLockProtocol.GNP) ?: false
                hostLockRequiresAuthorization = capabilities.hostLockRequiresAuthorization ?: false
            }
            else -> {
                Log.e(TAG, "Unable to retrieve lock capabilities")
            }
        }
    }

    private suspend fun sendResetCommands(lockResetType: LockResetType): AuResult<Unit> {
        // Checked before the fetch, so a disconnected lock causes no server traffic.
        if (!lockConnection.isConnected()) {
            return AuResult.Failure(LockResetterError("Lock connection must be active to reset lock."))
        }
        fetchCapabilities()
        if (!::lockId.isInitialized) {
            return AuResult.Failure(LockResetterError("Lock id is missing."))
        }

        // Example: on a fresh instance whose capabilities fetch failed, all three flags stay
        // false. The triple (false, false, false) matches no listed case and becomes DefaultLock.
        val resetTypeResult =
            ResetCapabilities(
                isStandalone,
                supportsGNP,
                hostLockRequiresAuthorization
            ).toResetLockType()

        when (resetTypeResult) {
            is AuResult.Failure -> {
                return resetTypeResult
            }
            is AuResult.Success -> {
                val resetType = resetTypeResult.value
                // Holds whichever list the requested reset type selects, hard or soft.
                val softResetCommands = when (lockResetType) {
                    LockResetType.SoftReset -> getSoftResetCommands(resetType)
                    LockResetType.HardReset -> getHardResetCommands(resetType)
                }

                // Commands go out strictly in list order and the loop stops at the first failure.
                // Commands already sent are not undone, and the server is not told of the reset.
                for (command in softResetCommands) {
                    Log.i(TAG, "Sending reset command: $command")
                    when (lockConnection.send(command)) {
                        is AuResult.Success -> {
                            Log.i(TAG, "Successfully sent reset command: $command")
                        }
                        else -> {
                            Log.e(TAG, "Error sending reset command: $command")
                            return AuResult.Failure(LockResetterError("Failed to send reset command: $command"))
                        }
                    }
                }
            }
        }
        return AuResult.Success(Unit)
    }

    private suspend fun sendServerSoftReset(lockResetType: LockResetType): AuResult<Unit> {
        Log.i(TAG, "Sending reset command to server with soft: $lockResetType")
        // Passes the requested type, soft or hard, to the server. It relies on lockId being set,
        // which resetLock ensures by calling this only after sendResetCommands succeeded.
        return when (val success = remoteRepo.factoryResetLock(
                lockId,
                lockResetType
            )) {
            is AuResult.Success -> {
                // A successful call whose value is anything other than true is still reported as a
                // failure.
                if (success.value == true) {
                    Log.i(TAG, "Successfully sent reset command to server with soft: $lockResetType")
                    AuResult.Success(Unit)
                } else {
                    Log.e(TAG, "Error sending reset command to server with soft: $lockResetType")
                    AuResult.Failure(LockResetterError("Failed to send reset command to server"))
                }
            }
            else -> {
                Log.e(TAG, "Error sending reset command to server with soft: $lockResetType")
                AuResult.Failure(LockResetterError("Failed to send reset command to server"))
            }
        }
    }

    /**
     * AugustLock gets one defaults reset. UnityLock, LUnityLock and DefaultLock get a host reset,
     * a Unity storage reset and a defaults reset. GNPCombinedLock gets the host and defaults
     * resets.
     */
    @VisibleForTesting
    fun getHardResetCommands(resetLockType: ResetLockType): List<Command> =
        when (resetLockType) {
            is ResetLockType.AugustLock -> {
                listOf(
                    Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params)
                )
            }
            is ResetLockType.UnityLock,
            is ResetLockType.LUnityLock,
            is ResetLockType.DefaultLock -> {
                listOf(
                    Command.UnityHostFactoryReset,
                    Command.FactoryResetDefault(FactoryResetFlag.ResetUnityStorage.params),
                    Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params)
                )
            }
            is ResetLockType.GNPCombinedLock -> {
                listOf(
                    Command.UnityHostFactoryReset,
                    Command.FactoryResetDefault(FactoryResetFlag.ResetParamsDefaults.params)
                )
            }
        }

    /**
     * The type-specific prefix is empty for AugustLock, a Unity storage reset for UnityLock, and a
     * host reset for the rest. Every list then ends with one FactoryResetDefault whose flag bits
     * are OR-ed into a single value, clearing offline keys, defaults, HomeKit keys, Wi-Fi and
     * Regist together.
     */
    @VisibleForTesting
    fun getSoftResetCommands(resetLockType: ResetLockType): List<Command> =
        when (resetLockType) {
            is ResetLockType.AugustLock -> {
                listOf()
            }
            is ResetLockType.UnityLock -> {
                listOf(Command.FactoryResetDefault(FactoryResetFlag.ResetUnityStorage.params))
            }
            is ResetLockType.LUnityLock,
            is ResetLockType.DefaultLock,
            is ResetLockType.GNPCombinedLock -> {
                listOf(Command.UnityHostFactoryReset)
            }
        } + listOf(
            Command.FactoryResetDefault(
                FactoryResetFlag.ResetOfflineKeys.params or
                        FactoryResetFlag.ResetParamsDefaults.params or
                        FactoryResetFlag.ResetHomekitKeys.params or
                        FactoryResetFlag.ResetWifi.params or
                        FactoryResetFlag.ResetRegist.params
            )
        )

    /**
     * The device commands must all succeed before the server is asked to record the reset.
     * Otherwise the command failure is returned unchanged.
     */
    suspend fun resetLock(lockResetType: LockResetType): AuResult<Unit> {
        when (val sendResetCommandsResult = sendResetCommands(lockResetType = lockResetType)) {
            is AuResult.Success -> {
                return sendServerSoftReset(lockResetType = lockResetType)
            }
            else -> {
                return sendResetCommandsResult
            }
        }
    }

    fun resetLockAsync(lockResetType: LockResetType): CompletableFuture<AuResult<Unit>> =
        GlobalScope.future {
            resetLock(lockResetType = lockResetType)
        }

    companion object {
        private val TAG = LockResetter::class.java.simpleName

        /**
         * All three are true and the shown code only reads them; toResetLockType matches each flag
         * against one of them or its negation.
         */
        private var defaultStandalone: Boolean = true
        private var defaultSupportsUnity: Boolean = true
        private var defaultHostLockRequiresAuthorization: Boolean = true

        /**
         * The message is prefixed with "LockResetterError: " so it can be told apart in logs.
         */
        class LockResetterError(message: String) : Error("LockResetterError: $message")

        data class ResetCapabilities(
            val isStandalone: Boolean,
            val supportsGNP: Boolean,
            val hostLockRequiresAuthorization: Boolean
        ) {
            // Maps the lock's capability flags to the kind of lock whose reset commands apply.
            fun toResetLockType(): AuResult<ResetLockType> {
                // The triples (isStandalone, supportsGNP, hostLockRequiresAuthorization) map as
                // follows: (true, false, false) gives AugustLock, (false, true, true) gives
                // UnityLock, (false, true, false) gives LUnityLock, and (true, true, false) gives
                // GNPCombinedLock. Any other triple, for example (true, true, true), gives
                // DefaultLock. The shown branches always return Success.
                val triple = Triple(isStandalone, supportsGNP, hostLockRequiresAuthorization)
                return when (triple) {
                    Triple(defaultStandalone, !defaultSupportsUnity, !defaultHostLockRequiresAuthorization) -> AuResult.Success(ResetLockType.AugustLock)
                    Triple(!defaultStandalone, defaultSupportsUnity, defaultHostLockRequiresAuthorization) -> AuResult.Success(ResetLockType.UnityLock)
                    Triple(!defaultStandalone, defaultSupportsUnity, !defaultHostLockRequiresAuthorization) -> AuResult.Success(ResetLockType.LUnityLock)
                    Triple(defaultStandalone, defaultSupportsUnity, !defaultHostLockRequiresAuthorization) -> AuResult.Success(ResetLockType.GNPCombinedLock)
                    else -> AuResult.Success(ResetLockType.DefaultLock)
                }
            }
        }

        /**
         * Each subtype is a singleton, so the command builders match on it exhaustively without an
         * else branch.
         */
        sealed class ResetLockType {
            object AugustLock : ResetLockType()
            object UnityLock : ResetLockType()
            object LUnityLock : ResetLockType()
            object GNPCombinedLock : ResetLockType()
            object DefaultLock : ResetLockType()
        }
    }
}
