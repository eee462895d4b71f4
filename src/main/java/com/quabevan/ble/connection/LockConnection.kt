/*
 * Drives one lock over Bluetooth LE. open() obtains a BrabeFenBluetoothAgent from the bluetooth
 * manager, stores it in bleAgent and reads the lock's position; send and sendArray then dispatch
 * Command objects to that agent. Each command runs inside suspendCancellableCoroutine, where the
 * matching agent request is issued and either a response callback or the branch itself resumes the
 * continuation with an AuResult. Calls are expected in the order open, then send or sendArray,
 * then close: the command path checks isConnected, and close releases the connection with the
 * callback that getAgent registered. getAgent also writes shared state: the peripheral info cache
 * entry for the lock id, and the handshake selector and HTTP interface on BrabeFenEncryption.
 */
package com.quabevan.ble.connection

import androidx.annotation.VisibleForTesting
import com.quabevan.BrabeFen
import com.quabevan.Log
import com.quabevan.ble.configurators.AbsUnityParameter
import com.quabevan.ble.configurators.OptionalBooleanParameter
import com.quabevan.ble.configurators.OptionalIntParameter
import com.quabevan.ble.configurators.OptionalShortParameter
import com.quabevan.ble.configurators.UnityParameter
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.ble.connection.supporting.CommandWrapper
import com.quabevan.ble.connection.supporting.CredentialProvider
import com.quabevan.ble2.BrabeFenBluetoothAgent
import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.quabevan.ble2.BrabeFenBluetoothManager
import com.quabevan.ble2.BrabeFenEncryption
import com.quabevan.ble2.LockAction
import com.quabevan.ble2.LockActionResult
import com.quabevan.ble2.LockInfo
import com.quabevan.ble2.PeripheralInfoCache
import com.quabevan.connection.OnlineHandshakeCallbacks
import com.quabevan.error.BrabeFenInternalOperationException
import com.quabevan.error.BrabeFenInternalOperationException.InternalOperationErrorCode
import com.quabevan.model.Lock
import com.quabevan.model.credentials.Credential
import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult
import com.august.ble2.exceptions.BluetoothException
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A implementation of Connection to send lock commands
 */
open class LockConnection @VisibleForTesting constructor(
        override val lock: Lock,
        dispatcher: CoroutineDispatcher
) : Connection, CoroutineScope {

    /**
     * Every withContext(coroutineContext) in this class moves work onto this dispatcher. The
     * public constructor passes Dispatchers.IO, and the test-visible constructor lets a test
     * supply its own dispatcher.
     */
    override val coroutineContext: CoroutineContext = dispatcher

    constructor(lock: Lock) : this(lock, Dispatchers.IO)

    /**
     * Public and settable from outside. getAgent only reads it, to start a security handshake when
     * it is non-null.
     */
    var bleConnection: BrabeFenBluetoothConnection? = null
    /**
     * Assigned by open() from getAgent's successful result. isConnected, executeCommand and
     * executeRegister400BioFingerprintCommands all act on this agent, so no command reaches the
     * lock until open() has succeeded.
     */
    internal var bleAgent: BrabeFenBluetoothAgent?=null

    /**
     * Holds the callback that getAgent registers with getConnection, so that close() can hand the
     * same object to releaseConnection. It stays null if getAgent has never run.
     */
    var bleCallback: BrabeFenBluetoothManager.GetConnectionCallback? = null

    /**
     * Connected means an agent has been stored and it does not report itself disabled. Both
     * conditions are checked on every sendArray call and every state read.
     */
    override fun isConnected(): Boolean = bleAgent != null && !bleAgent!!.isDisabled

    /**
     * Runs the commands one after another in the given order and records each outcome in the map,
     * keyed by the command.
     */
    override suspend fun sendArray(vararg commands: Command): AuResult<Map<Command, AuResult<*>>> {
        val map = mutableMapOf<Command, AuResult<*>>()
        // The only case where the whole call returns Failure. Once connected, the outer result is
        // always Success and individual failures sit inside the map.
        if (!isConnected()) {
            return AuResult.Failure(IllegalStateException("it is not connected"))
        }
        // For commands A, B, C where B fails, execution stops after B. The returned Success map
        // holds A's success and B's failure, and has no entry for C.
        commands.forEach { c ->
            val resultOfCommand = executeCommand(c)
            // Because the map is keyed by Command, a command passed twice keeps only the result of
            // its last execution.
            map[c] = resultOfCommand
            if (resultOfCommand !is AuResult.Success) {
                // Returning from the forEach lambda is a non-local return from sendArray, so the
                // commands after the failed one are never sent.
                return AuResult.Success(map)
            }
            Log.d(TAG, "Sent command succeed $c")
        }
        return AuResult.Success(map)
    }

    /**
     * Opening is two round trips: getAgent() waits for the manager to deliver an agent, then the
     * door and lock state is read to produce the returned LockPosition.
     */
    override suspend fun open(): AuResult<LockPosition> {
        Log.d(TAG, "Opening connection for $lock. First we'll check if the lock is already connected.")
        BrabeFen.getBrabeFenBluetoothManager()

        return withContext(coroutineContext) {
            // On success the agent is stored in bleAgent before the state read, because
            // getDoorAndLockState refuses to run while isConnected() is false.
            val ble = when (val ble = getAgent()) {
                is AuResult.Success -> ble.also { bleAgent = ble.value }.value
                is AuResult.Failure -> return@withContext AuResult.Failure(ble.error)
            }
            // Throws IllegalStateException if the new agent already reports itself disabled, and
            // that exception propagates out of open() instead of becoming a Failure.
            val infoResult = getDoorAndLockState(ble)
            // The lockState string must exactly match a LockPosition constant name, or valueOf
            // throws IllegalArgumentException. A null response arrives as an empty JSONObject, so
            // getJSONObject("payload") throws JSONException, which is returned as a Failure.
            val position = try {
                LockPosition.valueOf(infoResult.getJSONObject("payload").getString("lockState"))
            } catch (e: JSONException) {
                return@withContext AuResult.Failure(e)
            }
            AuResult.Success(position)
        }
    }

    /**
     * Not waiting for the release to finish means a caller cannot tell from this call whether the
     * link has actually closed.
     */
    override suspend fun close() {
        // Requires a non-null lock id. bleCallback is whatever getAgent last stored, or null if
        // open() was never called.
        withContext<Unit>(coroutineContext) {
            // Request to release the connection, no need to wait.
            BrabeFen.getBrabeFenBluetoothManager()
                    .releaseConnection(lock.id!!, bleCallback)
        }
    }

    /**
     * Provides an access to the interface for BLE communication
     */
    private suspend fun getAgent(): AuResult<BrabeFenBluetoothAgent> {
        // The steps here must run before getConnection: the cache entry, address and handshake
        // key, and the encryption selector and HTTP interface all have to be in place when the
        // manager builds the connection.
        Log.d(TAG, "Getting ble agent for $lock")
        // The cache is used in this order: make sure the instance exists, register a fresh
        // LockInfo under the lock id, then read that entry back, so later setters configure the
        // cached object.
        PeripheralInfoCache.createInstance()
        // Requires lock.id to be non-null, as at every other lock.id!! in this class; a null id
        // fails here with NullPointerException.
        PeripheralInfoCache.getInstance().putPeripheralInfo(LockInfo(lock.id!!))
        val lockInfo = PeripheralInfoCache.getInstance().getLockInfo(lock.id!!)
        // The MAC address from the Lock model is copied onto the cached LockInfo each time
        // getAgent runs.
        lockInfo.setBluetoothAddress(lock.macAddress)

        // Runs only when both offlineKeys and its loaded list are non-null.
        lock.offlineKeys?.loaded?.let { loaded ->
            Log.d(TAG, "$lock has offline keys loaded")
            // Only the first loaded key is used. An empty list sets no handshake key, and any
            // further keys are ignored.
            val keys = loaded.firstOrNull()
            if (keys != null) {
                Log.d(TAG, "Setting handshake key for slot: ${keys.slot}")
                // The key and slot are set together, so the slot always comes from the same loaded
                // entry as the key.
                lockInfo.setHandshakeKey(keys.key, keys.slot)
            }
        }

        Log.d(TAG, "Setting handshake selector")
        // These setters are called on the BrabeFenEncryption type, not on an instance tied to
        // this lock, so each getAgent call replaces the selector and HTTP interface for every
        // connection.
        BrabeFenEncryption.setHandshakeSelector(PreferOfflineHandshakeSelector())

        Log.d(TAG, "Setting HTTP interface")
        // Installed after the selector and before getConnection, so a handshake started by the new
        // connection sees both settings.
        BrabeFenEncryption.setHttpInterface(OnlineHandshakeCallbacks.getInstance())
        // AgentConnectionCallback keeps the agent, not bleConnection. While bleConnection is null
        // no handshake is started here: the agent's link runs its own handshake when it opens.
        lock.id?.let { bleConnection?.encryption?.securityHandshake(bleConnection!!, it) }

        // Suspends until AgentConnectionCallback resumes cont. If the calling coroutine is
        // cancelled first, the suspension ends with cancellation and getAgent returns no result.
        return suspendCancellableCoroutine { cont ->
            Log.d(TAG, "Getting ble connection")

            // Inside this lambda `this` is the LockConnection, because
            // suspendCancellableCoroutine's block has no receiver. The local bleCallback shadows
            // the field and is then copied into it.
            val bleCallback = AgentConnectionCallback(cont, this)
            // Stored before getConnection is called, so the object close() later releases is the
            // same one the manager received.
            this.bleCallback = bleCallback
            // Options request a LOCK connection with lock type Europa for the lock id; the result
            // comes back only through bleCallback.
            BrabeFen.getBrabeFenBluetoothManager().getConnection(
                    lock.id!!,
                    BrabeFenBluetoothManager.ConnectionOptions(
                            BrabeFenBluetoothManager.GetConnectionOptions.LOCK, LockInfo.LockType.Europa),
                    bleCallback)
        }
    }

    /**
     * Gives tests in this module a way to call the private getAgent without going through open().
     */
    internal suspend fun getAgentForTest(): AuResult<BrabeFenBluetoothAgent> = getAgent()

    /**
     * Access to the [JSONObject] to perform DoorAndLock operation via BLE communication
     */
    private suspend fun getDoorAndLockState(agent: BrabeFenBluetoothAgent): JSONObject {
        // The connection check is repeated here, so calling this on a disabled or missing agent
        // throws instead of sending.
        if (!isConnected()) {
            Log.d("", "ble is $bleAgent")
            throw IllegalStateException("it is not connected")
        }

        // A null result delivered by the callback is replaced with an empty JSONObject. Callers
        // such as open() then fail on the missing "payload" key, not on null.
        return suspendCancellableCoroutine<JSONObject?> { cont ->
            val cb = DoorAndLockStateResponseCallback(cont)
            agent.sendGetDoorAndLockState(cb)
        } ?: JSONObject()

    }

    /**
     * Public variant of the state read that hops to this class's dispatcher first. It issues the
     * same sendGetDoorAndLockState request but parses with JsonResponseCallback.
     */
    suspend fun getDoorState(agent: BrabeFenBluetoothAgent): JSONObject = withContext(coroutineContext) {
        // Throws IllegalStateException when not connected, the same rule as getDoorAndLockState.
        if (!isConnected()) {
            Log.d(TAG, "ble is $bleAgent")
            throw IllegalStateException("it is not connected")
        }
        // As in getDoorAndLockState, a null response becomes an empty JSONObject and is never
        // returned as null.
        suspendCancellableCoroutine<JSONObject?> { cont ->
            val cb = JsonResponseCallback(cont)
            agent.sendGetDoorAndLockState(cb)
        } ?: JSONObject()
    }

    /**
     * Single-command form of sendArray. A connection failure comes back as that Failure, otherwise
     * the command's own result is unwrapped from the map.
     */
    override suspend fun send(command: Command): AuResult<*> {
        return when (val result = sendArray(command)) {
            is AuResult.Success -> result.value.getOrElse(command) {
                // Non-local return from send when the map has no entry for this command.
                return AuResult.Failure(IllegalStateException("no result for the command"))
            }
            is AuResult.Failure -> result
        }
    }

    /**
     * Maps one Command to one agent request and suspends until that request's result is available
     * as an AuResult.
     */
    private suspend fun executeCommand(command: Command): AuResult<*> {

        // Wrappers are peeled recursively, so any depth of nested CommandWrapper ends up executing
        // the innermost command.
        if (command is CommandWrapper) {
            return executeCommand(command.command)
        }

        Log.i(TAG, "Executing command: $command")

        // Each command is executed on this class's dispatcher, whatever context the caller is in.
        return withContext(coroutineContext) {
            suspendCancellableCoroutine { cont ->
                val callback = CommandResponseCallback(cont)
                val lockActionCallback = LockActionResultCallback(cont)
                // Inside run, `this` is the agent, so the unqualified send calls below are agent
                // methods.
                bleAgent?.run {
                    // Branches that call an AndWait method, sendNoOp or sendWifiCredentials resume
                    // cont themselves. Branches that pass a callback leave resuming to that
                    // callback.
                    when (command) {
                        is Command.LoopBack<*> -> cont.resume(AuResult.Success(command.value))
                        is Command.Lock -> sendLockAction(LockAction.LOCK, lockActionCallback)
                        is Command.Unlock -> sendLockAction(LockAction.UNLOCK, lockActionCallback)
                        is Command.Unlatch -> sendLockAction(LockAction.UNLATCH, lockActionCallback)
                        is Command.GetStatus -> sendGetDoorAndLockState(callback)
                        is Command.GetDoorState -> sendGetDoorState(callback)
                        is Command.GetSetting -> {
                            // Unity parameters are addressed by numeric index and go through the
                            // unity request. Any other parameter is requested by name.
                            if (command.parameter is UnityParameter<*>) {
                                val unityParameter = command.parameter
                                // Reads a single parameter: the index set always has exactly one
                                // element.
                                sendGetUnityParams(setOf(unityParameter.parameterIndex),callback)
                            } else {
                                sendGetParameter(command.parameter.name, callback)

                            }

                        }
                        is Command.SetSetting -> {
                            // The write path mirrors the read path: unity parameters by index,
                            // others by name.
                            if (command.parameter is UnityParameter<*>) {
                                val unityParameter : UnityParameter<*> = command.parameter
                                // A unity parameter with index 7 and lockCommValue v becomes the
                                // one-entry map {7: v}, so each command writes exactly one
                                // parameter.
                                val unityParameterValueMap = mapOf(unityParameter.parameterIndex to unityParameter.parameterValue.lockCommValue)
                                sendSetUnityParams(unityParameterValueMap, callback)
                            } else {
                                // OptionalBooleanParameter always yields 1 or 0, with 0 for both
                                // false and null. Only the other parameter types can yield a null
                                // value, through marshalledValue.
                                val value = when (command.parameter) {
                                    is OptionalBooleanParameter -> if (command.parameter.value == true) 1 else 0
                                    is OptionalIntParameter, is OptionalShortParameter, is AbsUnityParameter<*> -> command.parameter.marshalledValue
                                }
                                // For example, an OptionalIntParameter whose marshalledValue is
                                // null never reaches the lock; it goes to the else branch and
                                // fails there.
                                if (value != null) {
                                    sendSetParameter(command.parameter.name, value, callback)
                                } else {
                                    val errorMessage = "Cannot set a null value for parameter ${command.parameter}"
                                    Log.e(TAG, errorMessage)
                                    // toJsonResult with a non-null exception always returns
                                    // Failure, so the null JSON argument is never parsed.
                                    cont.resume(toJsonResult(null, BrabeFenInternalOperationException(InternalOperationErrorCode.SETTING_VALUE_IS_NULL, errorMessage)))
                                }
                            }
                        }
                        is Command.GetTelemetry -> sendGetStatus(command.value, callback)
                        is Command.ResetMagnetometer -> sendMagnetometerCalibrationReset(callback)
                        is Command.CalibrateMagnetometer -> sendMagnetometerCalibrationUpdate(
                                command.doorPosition.doorState, command.lockPosition.lockState, command.manual, callback)
                        is Command.CommitMagnetometerCalibration -> sendMagnetometerCalibrationComplete(callback)
                        is Command.NoOp -> {
                            // sendNoOp returns synchronously, so success is reported as soon as it
                            // returns. A BluetoothException becomes a plain Error and its cause is
                            // not kept.
                            try {
                                this.sendNoOp()
                                cont.resume(AuResult.Success(true))
                            } catch (e: BluetoothException) {
                                cont.resume(AuResult.Failure(Error("Failed to send NoOp to ble agent")))
                            }
                        }
                        is Command.UnityHostFactoryReset ->{
                            // Handled by the generic callback. Unlike the AndWait branches, it has
                            // no try/catch here.
                            sendUnityHostFactoryReset(callback)
                        }
                        is Command.FactoryResetDefault -> {
                            // The reset parameter from the command is passed through unchanged.
                            sendFactoryReset(command.factoryResetParam, callback)

                        }

                        is Command.SetCredentialSchedule, is Command.SetEntryCodeSchedule -> {
                            // Both schedule commands are read through CredentialProvider, so they
                            // share one code path.
                            val schedule = (command as CredentialProvider).credential.accessSchedule
                            // Both start and end times are required: a null first or second value
                            // throws NullPointerException before any request is sent.
                            val times = AccessSchedule.computeCredentialTimes(schedule)
                            val accessType = AccessSchedule.computeEntryCodeAccessType(schedule)
                            // The agent's return value is used only to detect a missing schedule.
                            // A non-null return leaves resuming to the callback.
                            val result = sendSetKeycodeSchedule(accessType, times.first!!.toInt(), times.second!!.toInt(), callback)
                            // A null return means no request was made, so this branch must resume
                            // the continuation itself or the caller would stay suspended.
                            if (result == null) {
                                Log.e(TAG, "Schedule required to set the schedule for a keycode")
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Schedule required to set the schedule for a keycode")))
                            }
                        }

                        is Command.SetCredential, is Command.SetEntryCode -> {
                            // Only Pin and AssociatedPin are sent to the lock. A null type fails
                            // before any request is made.
                            val credentialType = (command as CredentialProvider).credential.type
                            if (credentialType != null) {
                                // A BluetoothException thrown while issuing the request becomes a
                                // Failure carrying that exception.
                                try {
                                    when (credentialType) {
                                        // The PIN is written without a slot in this command; the
                                        // slot is supplied only later by the commit.
                                        Credential.Type.Pin,
                                        Credential.Type.AssociatedPin -> {
                                            // SetKeycodeResponseCallback, not the shared callback,
                                            // resumes this continuation.
                                            sendSetKeycode(command.credential.pin, SetKeycodeResponseCallback(cont))
                                        }
                                        Credential.Type.Face,
                                        Credential.Type.Fingerprint,
                                        Credential.Type.Rfid,
                                        Credential.Type.RfidHid,
                                        Credential.Type.Palm -> {
                                            // Unsupported types resume with Success of an empty
                                            // JsonObject, so the caller sees success even though
                                            // nothing was sent to the lock.
                                            Log.d(TAG, "SET credential for credential type $credentialType is currently unsupported.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                        else -> {
                                            // Any type not listed above is also answered with an
                                            // empty success rather than a Failure.
                                            Log.w(TAG, "Attempted to SET a credential of an unknown credential type $credentialType. Ignoring request.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                    }
                                } catch (e: BluetoothException) {
                                    cont.resume(AuResult.Failure(e))
                                }
                            } else {
                                // Reached only when the credential type is null.
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Credential type is required to DELETE credential")))
                            }
                        }

                        is Command.CommitCredential, is Command.CommitEntryCode -> {
                            // Commit differs from set by also requiring a real slot.
                            val credentialType = (command as CredentialProvider).credential.type
                            // A slot of -1 is treated as unassigned. Either -1 or a null type
                            // fails without contacting the lock.
                            if (command.credential.slot != -1 && credentialType != null) {
                                try {
                                    when (credentialType) {
                                        Credential.Type.Pin,
                                        Credential.Type.AssociatedPin -> {
                                            // Commit sends both the PIN and its slot and is
                                            // resumed by CommitKeycodeResponseCallback.
                                            sendSetCommitKeycode(command.credential.pin, command.credential.slot, CommitKeycodeResponseCallback(cont))
                                        }
                                        Credential.Type.Face,
                                        Credential.Type.Fingerprint,
                                        Credential.Type.Rfid,
                                        Credential.Type.RfidHid,
                                        Credential.Type.Palm -> {
                                            // Same empty-success answer as in the set branch, for
                                            // the same non-PIN types.
                                            Log.d(TAG, "COMMIT credential for credential type $credentialType is currently unsupported.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                        else -> {
                                            // Unknown types here are also answered with an empty
                                            // success.
                                            Log.w(TAG, "Attempted to COMMIT a credential of an unknown credential type $credentialType. Ignoring request.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                    }
                                } catch (e: BluetoothException) {
                                    cont.resume(AuResult.Failure(e))
                                }
                            } else {
                                // One message covers both cases, slot -1 and null type.
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Slot and credential type are required to COMMIT credential")))
                            }
                        }

                        is Command.DeleteCredential, is Command.DeleteEntryCode -> {
                            // Delete uses the same slot and type rules as commit.
                            val credentialProvider = command as CredentialProvider
                            val credential = credentialProvider.credential
                            val credentialType = credential.type
                            // With slot -1 or a null type the request fails immediately and
                            // nothing is cleared.
                            if (credential.slot != -1 && credentialType != null) {
                                try {
                                    when (credentialType) {
                                        Credential.Type.Pin,
                                        Credential.Type.AssociatedPin -> {
                                            // Clearing needs both the PIN and its slot;
                                            // ClearKeycodeResponseCallback resumes the
                                            // continuation.
                                            sendClearKeyCode(command.credential.pin, command.credential.slot, ClearKeycodeResponseCallback(cont))
                                        }
                                        Credential.Type.Fingerprint,
                                        Credential.Type.Face,
                                        Credential.Type.Rfid,
                                        Credential.Type.RfidHid,
                                        Credential.Type.Palm -> {
                                            // The listed non-PIN types get an empty success and
                                            // are not removed from the lock.
                                            Log.d(TAG, "DELETE credential for credential type $credentialType is currently unsupported.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                        else -> {
                                            // Unknown types get the same empty success.
                                            Log.w(TAG, "Attempted to DELETE a credential of an unknown credential type $credentialType. Ignoring request.")
                                            cont.resume(toJsonResult(JSONObject(), null))
                                        }
                                    }
                                } catch (e: BluetoothException) {
                                    cont.resume(AuResult.Failure(e))
                                }
                            } else {
                                // Failure code SETTING_VALUE_IS_NULL, the same code the set and
                                // commit branches use for missing data.
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Slot and credential type are required to DELETE credential")))
                            }
                        }

                        is Command.DeleteAllEntryCodes, is Command.DeleteAllPinCredentials -> {
                            // Both bulk-delete commands send the same clear-all request, answered
                            // through the shared callback.
                            try {
                                sendClearAllKeyCodes(callback)
                            } catch (e: BluetoothException) {
                                cont.resume(AuResult.Failure(e))
                            }
                        }
                        is Command.DeleteHandshakeKey -> {
                            // The AndWait call blocks until the lock answers, so resuming right
                            // after it reports completion.
                            try {
                                // Only the slot is sent; a BluetoothException is replaced by
                                // HANDSHAKE_KEY_DELETE_FAILURE.
                                sendDeleteHandshakeKeyAndWait(command.slot)
                                cont.resume(AuResult.Success("Success"))
                            } catch (e: BluetoothException) {
                                Log.e(TAG, "Failed to delete handshake key from slot")
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.HANDSHAKE_KEY_DELETE_FAILURE, "Failed to delete handshake key from slot")))
                            }
                        }
                        is Command.WriteHandshakeKey -> {
                            try {
                                // The key bytes and slot are passed as given. On failure the
                                // message records the byte count and slot, not the bytes
                                // themselves.
                                sendWriteHandshakeKeyAndWait(command.bytes, command.slot)
                                cont.resume(AuResult.Success("Success"))
                            } catch (e: BluetoothException) {
                                val errorMessage = "Failed to write handshake key with byte count = ${command.bytes.size} to slot ${command.slot}"
                                Log.e(TAG, errorMessage)
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.HANDSHAKE_KEY_WRITE_FAILURE, errorMessage)))
                            }
                        }
                        is Command.GetNumLockEvents -> {
                            // Reads the unread-event counter as a status value.
                            try {
                                // Only an Int result counts as success; null or any other type
                                // becomes LOCK_EVENT_COUNT_READ_FAILURE.
                                when (val lockEvents = sendGetStatusAndWait("LOCK_EVENTS_UNREAD")) {
                                    is Int -> {
                                        cont.resume(AuResult.Success(lockEvents))
                                    }
                                    else -> {
                                        Log.e(TAG, "Failed to retrieve lock events")
                                        cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE, "Failed to retrieve lock events")))
                                    }
                                }
                            } catch (e: BluetoothException) {
                                Log.e(TAG, "Failed to retrieve lock events due to a BluetoothException")
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE, "Failed to retrieve lock events due to a BluetoothException")))
                            }
                        }
                        is Command.GetLockEvent -> {
                            // Reads one log entry synchronously.
                            try {
                                val response = sendGetLogAndWait()
                                // A null response becomes LOCK_EVENT_READ_FAILURE; any non-null
                                // response is returned as is.
                                if (response != null) {
                                    cont.resume(AuResult.Success(response))
                                } else {
                                    val errorMessage = "Failed to retrieve lock events (response=$response)"
                                    Log.e(TAG, errorMessage)
                                    cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE, errorMessage)))
                                }
                            } catch (e: BluetoothException) {
                                Log.e(TAG, "Failed to retrieve lock events due to BluetoothException")
                                cont.resume(AuResult.Failure(BrabeFenInternalOperationException(InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE, "Failed to retrieve lock events due to BluetoothException")))
                            }
                        }
                        is Command.SendWifiCredentials -> {
                            // The request is synchronous. Both the exception path and the
                            // null-response path resume with a Failure and leave the lambda, so
                            // parsing below runs only on a real response.
                            val result = try {
                                sendWifiCredentials(command.ssid, command.password)
                            } catch (e: BluetoothException) {
                                cont.resume(AuResult.Failure(e))
                                return@suspendCancellableCoroutine
                            } ?: run { cont.resume(AuResult.Failure(Error("Pushing credentials failed to receive a response"))); return@suspendCancellableCoroutine }

                            // The response must contain payload.error. Its absence throws
                            // JSONException, which is not converted here.
                            val error = result.getJSONObject("payload").getString("error")
                            // Only the exact string COMM_SUCCESS counts as success, and the SSID
                            // is returned as the value.
                            if (error == "COMM_SUCCESS") {
                                cont.resume(AuResult.Success(command.ssid))
                            } else {
                                // Any other error string becomes the message of the Failure.
                                cont.resume(AuResult.Failure(Error(error)))
                            }
                        }
                        is Command.SetRTC -> {
                            // The clock is set from the command's time, and success carries Unit.
                            try {
                                // A BluetoothException is passed through as the Failure's error
                                // without wrapping.
                                sendSetClockAndWait(command.time)
                                cont.resume(AuResult.Success(Unit))
                            } catch (e: BluetoothException) {
                                cont.resume(AuResult.Failure(e))
                            }
                        }
                        is Command.AdjustTimeZone -> {
                            // All five time zone values come from the command's timeZoneOffsets
                            // and are passed in this fixed order: initial offset, two transition
                            // offsets, then the two transition times.
                            try {
                                sendSetTimeZoneOffsetAndWait(
                                        command.timeZoneOffsets.timeZoneOffsetInitial,
                                        command.timeZoneOffsets.timeZoneOffsetTransition1,
                                        command.timeZoneOffsets.timeZoneOffsetTransition2,
                                        command.timeZoneOffsets.transitionTime1,
                                        command.timeZoneOffsets.transitionTime2
                                )
                                // Success carries Unit, as with SetRTC.
                                cont.resume(AuResult.Success(Unit))
                            } catch (e: BluetoothException) {
                                cont.resume(AuResult.Failure(e))
                            }
                        }
                        else -> {
                            // Any Command subtype not matched above ends here with
                            // UNSUPPORTED_COMMAND, and the agent is not contacted.
                            cont.resume(
                                    AuResult.Failure(
                                            BrabeFenInternalOperationException(
                                                    InternalOperationErrorCode.UNSUPPORTED_COMMAND,
                                                    "Unsupported command $command"
                                            )
                                    )
                            )
                        }
                    }
                }
            }
        }
    }



    /**
     * A separate entry point for fingerprint enrollment. Every request uses
     * Credential.Type.Fingerprint and the slot taken from the command's credential, and it runs on
     * the same dispatcher and agent as executeCommand.
     */
    suspend fun executeRegister400BioFingerprintCommands(command : Command) : AuResult<*>{
        // Unlike executeCommand, a CommandWrapper is not unwrapped here, so a wrapped command
        // falls into the else branch.
        Log.d(TAG, "Command Sent is $command")
        return withContext(coroutineContext) {
            // Suspends until a callback or the catch block resumes cont.
            suspendCancellableCoroutine { cont ->
                val callback = ParsedResponseCallback(cont)
                // Inside run, the send calls below are agent methods.
                bleAgent?.run{
                    try {
                        // Handles only SetCredential, SetCredentialSchedule, CommitCredential and
                        // DeleteCredential; entry-code variants are rejected.
                        when (command) {
                            is Command.SetCredential -> {
                                // The same fixed code string is sent for every fingerprint slot,
                                // and only the slot changes between calls.
                                sendSetKeypadKeySlotTwoBytes(
                                    "0000",
                                    command.credential.slot,
                                    Credential.Type.Fingerprint,
                                    SetKeypadKeySlotCallback(cont)
                                )
                            }
                            is Command.SetCredentialSchedule -> {
                                // The schedule values are fixed constants and do not come from the
                                // credential's accessSchedule.
                                sendSetKeycodeScheduleTwoBytes(command.credential.slot, Credential.Type.Fingerprint, (-128).toByte(), 0,0,SetKeycodeScheduleCallback(cont))
                            }
                            is Command.CommitCredential -> {
                                // The commit uses the same fixed code string as the set request.
                                sendSetCommitKeycodeTwoBytes("0000",command.credential.slot, Credential.Type.Fingerprint, callback)
                            }
                            is Command.DeleteCredential-> {
                                // Only slot and type are sent to clear the entry.
                                sendSetKeycodeClearTwoBytes(command.credential.slot, Credential.Type.Fingerprint, callback)
                            }
                            else -> {
                                // Every other command is rejected without contacting the lock.
                                cont.resume(
                                    AuResult.Failure(
                                        BrabeFenInternalOperationException(
                                            InternalOperationErrorCode.UNSUPPORTED_COMMAND,
                                            "Invalid Bluetooth Command"
                                        )
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Any Exception thrown while issuing a request, not just
                        // BluetoothException, is caught here.
                        Log.e(TAG, "Error Sending 400 Bio Commands due to ${e.message}")
                            // Wrapped as LOCK_UNKNOWN_ERROR with e.toString() as the message and
                            // the original exception kept as the cause.
                            cont.resume(
                                AuResult.Failure(
                                    BrabeFenInternalOperationException(
                                        InternalOperationErrorCode.LOCK_UNKNOWN_ERROR,
                                       e.toString(),
                                        e
                                    )
                                )
                            )
                    }
                }
            }
        }
    }



    companion object {
        /**
         * Resolves to "LockConnection" and is shared by all log calls in the class.
         */
        internal val TAG = LockConnection::class.java.simpleName

        /**
         * Turns a lock action outcome into an AuResult. Only a result equal to "FAILED" is a
         * failure.
         */
        internal fun toLockActionResult(lockAction: LockAction,
                                 lockActionResult: LockActionResult): AuResult<*> {
            // A result of "FAILED" with errorString "jammed" gives a Failure whose message is
            // "jammed". Any other value, null included, gives Success(lockAction).
            return when (lockActionResult.result) {
                "FAILED" -> AuResult.Failure(Throwable(lockActionResult.errorString))
                else -> AuResult.Success(lockAction)
            }
        }

        /**
         * Helps simplify networkFailure/commandResult pattern to success/failure pattern
         */
        internal fun toJsonResult(bleJSON: JSONObject?, exception: Throwable?): AuResult<JsonObject> {
            // A non-null exception takes priority: the JSON is ignored whenever an exception is
            // present.
            return if (exception == null) {
                // Converts the org.json object to a Gson JsonObject by serializing it to a string
                // and parsing that string again. An empty JSONObject() becomes an empty
                // JsonObject.
                val json: JsonObject = Gson().fromJson(bleJSON?.toString(), JsonObject::class.java)
                AuResult.Success(json)
            } else {
                // The exception is returned as the Failure's error unchanged.
                AuResult.Failure(exception)
            }

        }
    }
}
