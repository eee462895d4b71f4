package com.brabefen.ble2

import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBluetoothResult
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.august.ble2.exceptions.BluetoothException
import com.august.ble2.proto.AugustLockCommConstants
import com.august.ble2.proto.BluetoothUUIDs
import androidx.core.util.Pair
import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState
import com.brabefen.ble2.proto.UnityHostLockInfo
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.ref.WeakReference
import java.util.SortedSet
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The phone's Bluetooth as the app uses it: whether it is on, scans for locks and keypads, and the
 * shared connections to devices, handed out by id to every caller that asks and released when the
 * last one lets go.
 */
@SuppressLint("MissingPermission")
class BrabeFenBluetoothManager private constructor() {

    /** What the manager is doing; [BluetoothDisabled] while the phone's Bluetooth is off. */
    enum class State {
        BluetoothDisabled,
        Idle,
        Scanning,
    }

    /** Why [getConnection] gave no connection. */
    enum class GetConnectionError {
        BluetoothDisabled,
        PeripheralNotFound,
        ConnectionFailed,
        AuthorizationFailed,
    }

    /** The kind of device a connection is asked for. */
    enum class GetConnectionOptions {
        LOCK,
        KEYPAD,
        ALARM_HUB,
    }

    class ConnectionOptions @JvmOverloads constructor(
        val getConnectionOptions: GetConnectionOptions,
        val lockType: LockInfo.LockType? = null,
    )

    fun interface GetConnectionCallback {
        fun onGetConnectionFinished(connection: GenericBluetoothConnection?, error: GetConnectionError?)

        /** The id of the device this caller holds a connection to, when it names one. */
        fun onGetConnectionId(): String? = null
    }

    /** A connection to one device, shared by all the callbacks that asked for it. */
    abstract class GenericBluetoothConnection(val peripheralId: String) {
        /** Ends the link to the device. */
        abstract fun disconnect()

        /** Makes the link ready for commands; [done] gets null, or why it can't be used. */
        open fun open(done: (GetConnectionError?) -> Unit) = done(null)

        /** Has the lock perform [action]; a device that takes no lock actions answers with an error. */
        open fun sendLockAction(action: LockAction): Single<LockActionResult> =
            Single.error(UnsupportedOperationException("$peripheralId takes no lock actions"))

        /** Reads the lock parameter [name]: the answer holds its "value". */
        open fun getParameter(name: String): Single<JSONObject> =
            Single.error(UnsupportedOperationException("$peripheralId has no parameter $name"))

        /** The door position the lock's door sensor reports. */
        open fun getDoorState(): Single<DoorState> =
            Single.error(UnsupportedOperationException("$peripheralId reports no door state"))

        /** The scheduled operation the lock holds, or that it holds none. */
        open fun getScheduledAction(): Single<ScheduledOperationBluetoothResult> =
            Single.error(UnsupportedOperationException("$peripheralId has no scheduled operation"))

        /** Writes [schedule] to the lock (or removes the lock's, for NONE_DELETE); answers what the lock holds then. */
        open fun setScheduledAction(
            schedule: ScheduledOperationBluetoothResult.ScheduledOperationBluetooth,
        ): Single<ScheduledOperationBluetoothResult> =
            Single.error(UnsupportedOperationException("$peripheralId takes no scheduled operation"))

        /** Puts the lock into Matter commissioning mode, so a Matter app can take it in. */
        open fun setMatterCommissioningMode(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no Matter"))

        /** Takes the lock out of every Matter network it is in. */
        open fun disconnectMatter(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no Matter"))

        /** The lock's auto-lock: (locks at once when the door closes, delay in seconds; 0 is off). */
        open fun getAutoLockDuration(): Single<Pair<Boolean, Int>> =
            Single.error(UnsupportedOperationException("$peripheralId has no auto-lock"))

        /** Sets the auto-lock delay ([seconds], 0 is off) and whether it locks at once; answers the new setting. */
        open fun setAutoLockDuration(seconds: Int, instant: Boolean): Single<Pair<Boolean, Int>> =
            Single.error(UnsupportedOperationException("$peripheralId has no auto-lock"))

        /** The bolt states the lock reports from now on, one for each change. */
        open fun lockStates(): Observable<LockState> =
            Observable.error(UnsupportedOperationException("$peripheralId reports no lock state"))

        /** Wipes what [flags] names (0: the lock's settings back to factory defaults); answers whether it was done. */
        open fun factoryReset(flags: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no factory reset"))

        /** Resets the host lock the module is fitted to; answers whether it was done. */
        open fun hostFactoryReset(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no host lock"))

        /**
         * Has the lock enrol a credential of [type] (1 fingerprint, 6 palm) in [slot]; [index] is the sample to
         * take and [data] the credential's own data when the app has it (null: the lock reads it itself).
         */
        open fun registerCredential(slot: Int, type: Int, index: Int, data: ByteArray?): Single<JSONObject> =
            Single.error(UnsupportedOperationException("$peripheralId takes no credentials"))

        /** Has the lock forget the credential of [type] in [slot]. */
        open fun unregisterCredential(type: Int, slot: Int): Single<JSONObject> =
            Single.error(UnsupportedOperationException("$peripheralId takes no credentials"))

        /** The bolt state the lock reports now (NoMasterCode: no master code set yet). */
        open fun getLockState(): Single<LockState> =
            Single.error(UnsupportedOperationException("$peripheralId reports no lock state"))

        /** The master code kept in [slot] (null: the lock's own master slot), with the slot it is kept in. */
        open fun getMasterKeyCode(slot: Int?): Single<kotlin.Pair<String, Int>> =
            Single.error(UnsupportedOperationException("$peripheralId has no master code"))

        /** Writes [pin] as the master code of [slot]; it takes effect once committed. */
        open fun setMasterCode(pin: String, slot: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no master code"))

        /** Makes the master code of [slot] valid at all times. */
        open fun setMasterCodeSchedule(slot: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no master code"))

        /** Commits the master code [pin] written to [slot]. */
        open fun commitMasterCode(pin: String, slot: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no master code"))

        /** Erases the lock's entry codes ([all]: the master code too); answers whether it was done. */
        open fun clearPinCodes(all: Boolean): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no entry codes"))

        /** The firmware version each of the device's chips runs, by chip name. */
        open fun getFirmwareVersions(): Single<Map<String, String>> =
            Single.error(UnsupportedOperationException("$peripheralId reports no firmware"))

        /** Writes [image] to [chip] and makes the chip run it: the share sent so far (0..1), then completes. */
        open fun installFirmware(chip: String, image: ByteArray): Observable<Float> =
            Observable.error(UnsupportedOperationException("$peripheralId takes no firmware"))

        /** Writes [value] to the lock parameter [name]: the answer holds its new "value". */
        open fun setParameter(name: String, value: Int): Single<JSONObject> =
            Single.error(UnsupportedOperationException("$peripheralId has no parameter $name"))

        /** The angle the bolt stands at now, as the lock's position sensor counts it. */
        open fun getCurrentAngle(): Single<Int> =
            Single.error(UnsupportedOperationException("$peripheralId reports no angle"))

        /** Tells the door sensor's calibration the door is in [doorState] with the bolt [lockState] ([manual]: turned by hand). */
        open fun magnetometerCalibrationUpdate(doorState: DoorState, lockState: LockState, manual: Boolean): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no door sensor"))

        /** Forgets the door sensor's calibration. */
        open fun magnetometerCalibrationReset(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no door sensor"))

        /** Keeps the door sensor's calibration made so far. */
        open fun magnetometerCalibrationComplete(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no door sensor"))

        /** Records the handle position the handle sensor reads now: [state] 1 closed, 0 opened. */
        open fun calibrateHandlePosition(state: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no handle sensor"))

        /** Sets the lock's clock to [epochSeconds] (seconds since 1970, UTC); answers whether the lock took it. */
        open fun setClock(epochSeconds: Long): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no clock"))

        /**
         * Sets the lock's time zone: the offset from UTC now ([initialOffset]) and after each of the next two
         * transitions, at [transition1Time] and [transition2Time] (seconds since 1970); answers whether the lock took it.
         */
        open fun setTimeZoneOffsets(
            initialOffset: Byte,
            transition1Offset: Byte,
            transition2Offset: Byte,
            transition1Time: Long,
            transition2Time: Long,
        ): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no clock"))

        /** Keeps the link open for [millis] without traffic; answers the time set. */
        open fun setInactivityTimeout(millis: Int): Single<Int> =
            Single.error(UnsupportedOperationException("$peripheralId keeps no inactivity timeout"))

        /** What the app keeps about the lock on this link (address, handshake key). */
        open val lockInfo: LockInfo by lazy {
            PeripheralInfoCache.getInstance().getLockInfo(peripheralId) ?: LockInfo(peripheralId)
        }

        /** What the session may change: Admin once opened with an online handshake; null when not known. */
        open val permissionLevel: BrabeFenEncryption.PermissionLevel? get() = null

        /** The link that carries this connection's commands (the device layer may wrap one). */
        open fun connection(): GenericBluetoothConnection = this

        /** Reads into [info] what the lock of [lockType] reports about itself, waiting for the answer. */
        @Throws(BluetoothException::class)
        open fun readLockInfo(info: LockInfo, lockType: LockInfo.LockType, capabilities: LockCapabilities?) {
            throw BluetoothException("$peripheralId reports no lock info")
        }

        /** Erases the offline handshake key kept in [slot], waiting for the lock's answer. */
        @Throws(BluetoothException::class)
        open fun sendDeleteHandshakeKeyAndWait(slot: Int) {
            throw BluetoothException("$peripheralId takes no handshake keys")
        }

        /** Writes the offline handshake [key] into [slot], waiting for the lock's answer. */
        @Throws(BluetoothException::class)
        open fun sendWriteHandshakeKeyAndWait(key: ByteArray, slot: Int) {
            throw BluetoothException("$peripheralId takes no handshake keys")
        }

        /** The serial number of the Wi-Fi module fitted to the lock. */
        open fun getExternalModuleSerialNumber(): Single<String> =
            Single.error(UnsupportedOperationException("$peripheralId has no Wi-Fi module"))

        /** How many events of the lock's log have not been read yet. */
        open fun getNumUnreadLockEvents(): Single<Int> =
            Single.error(UnsupportedOperationException("$peripheralId keeps no log"))

        /** The next unread event of the lock's log. */
        open fun getLockLog(): Single<com.google.gson.JsonObject> =
            Single.error(UnsupportedOperationException("$peripheralId keeps no log"))

        /** Writes the entry code [pin] of kind [type] (0 PIN, 5 inside-door PIN) into [slot]; answers whether the lock took it. */
        open fun setKeyCode(pin: String, slot: Int, type: Byte): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no entry codes"))

        /** Makes the entry code in [slot] valid only within [schedule] (null: at all times); answers whether the lock took it. */
        open fun setKeyCodeSchedule(slot: Int, schedule: com.brabefen.luna.model.schedule.EntryCodeSchedule?): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no entry code schedules"))

        /** Erases the entry code of kind [type] in [slot]; answers whether the lock did. */
        open fun removeKeyCode(slot: Int, type: Byte): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no entry codes"))
        /** The kind of add-on module fitted to the lock (a MODULE_TYPE_… name) and its state. */
        open fun getModuleAndModuleState(): Single<ModuleAndModuleState> =
            Single.error(UnsupportedOperationException("$peripheralId has no module"))

        /** Puts the lock in the mode that unenrolls its module; answers whether it did. */
        open fun putIntoUnenrollmentMode(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no module"))

        /**
         * Hands the home network's [ssid] and [password] to the lock's Wi-Fi module ([is400Series]: in the
         * 400-series form); answers the lock's reply. A refusal fails with the lock's reason
         * (WRONG_KEY, NOT_FOUND) as the message.
         */
        open fun setNetworkCredential(ssid: String, password: String, is400Series: Boolean): Single<String> =
            Single.error(UnsupportedOperationException("$peripheralId has no Wi-Fi module"))

        /** Has the lock's Wi-Fi module forget its network; answers whether it did. */
        open fun resetWifi(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no Wi-Fi module"))

        /** Puts the lock's Wi-Fi module in setup mode [type] for [time] seconds; answers whether it did. */
        open fun setWiFiSetupMode(type: Int, time: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no Wi-Fi module"))

        /** Reads the lock's settings named by [indexes]. */
        open fun getUnitySettings(indexes: Set<UnityParameterIndex>): Single<UnitySettings> =
            Single.error(UnsupportedOperationException("$peripheralId has no such settings"))

        /** Writes the lock's settings named by [indexes] from [settings]; answers the settings the lock sent back. */
        open fun setUnitySettings(indexes: Set<UnityParameterIndex>, settings: UnitySettings): Single<UnitySettings> =
            Single.error(UnsupportedOperationException("$peripheralId has no such settings"))

        /** Stops the lock advertising itself to HomeKit; answers whether it did. */
        open fun disableHomeKitAdvertising(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no HomeKit"))

        /** The first of the two steps of a complete factory reset; answers whether the lock took it. */
        open fun completeFactoryResetStepOne(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no factory reset"))

        /** The second step of a complete factory reset, sent over a new link; answers whether the lock took it. */
        open fun completeFactoryResetStepTwo(): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId takes no factory reset"))

        /** Clears the I/O configuration of the outputs [outputs] of kind [type]; answers whether it was done. */
        open fun clearIoConfig(outputs: Int, type: Int): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no I/O outputs"))

        /** The product ids of the host lock the module is fitted to. */
        open fun getUnityHostLockInfo(): Single<UnityHostLockInfo> =
            Single.error(UnsupportedOperationException("$peripheralId has no host lock"))

        /** Sets relay [relayId] to behave as [behaviorType] with a pulse of [pulseLength] seconds; answers whether it was done. */
        open fun setOutputConfig(relayId: Int, behaviorType: Int, pulseLength: Float): Single<Boolean> =
            Single.error(UnsupportedOperationException("$peripheralId has no I/O outputs"))
    }

    /** Makes the connection to a device once the scan has found it. */
    fun interface ConnectionFactory {
        fun connect(peripheralId: String, result: BrabeFenScanResult, options: ConnectionOptions): GenericBluetoothConnection?
    }

    fun interface ScanResultsCallback {
        /** The whole set found so far, each time it grows. */
        fun onScanResults(results: SortedSet<BrabeFenScanResult>)
    }

    /** What a scan looks for. */
    sealed class ScanOptions(val callback: ScanResultsCallback) {
        class AllLocks(callback: ScanResultsCallback) : ScanOptions(callback)
        class AllKeypads(callback: ScanResultsCallback) : ScanOptions(callback)
        class AllDoorPositionSensors(callback: ScanResultsCallback) : ScanOptions(callback)
        class AllAlarmHubs(callback: ScanResultsCallback) : ScanOptions(callback)
    }

    @Suppress("DEPRECATION")
    @JvmField
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /** Makes the connections; set by the device layer that speaks the device's protocol. */
    @Volatile
    var connectionFactory: ConnectionFactory? = null

    private val handler = Handler(Looper.getMainLooper())
    private val connections = ConcurrentHashMap<String, GenericBluetoothConnection>()
    private val holders = ConcurrentHashMap<String, MutableSet<GetConnectionCallback>>()
    private val found = TreeSet<BrabeFenScanResult>()
    private var scanCallback: ScanCallback? = null
    private var scanOptions: ScanOptions? = null
    private var lastConnection = WeakReference<GenericBluetoothConnection>(null)

    /** The connection last handed out, while it is still open. */
    val weakConnection: GenericBluetoothConnection
        @Throws(BluetoothException::class)
        get() = lastConnection.get()?.takeIf { connections[it.peripheralId] === it }
            ?: throw BluetoothException("No open Bluetooth connection")

    val state: State
        get() = when {
            isBleDisabled() -> State.BluetoothDisabled
            scanCallback != null -> State.Scanning
            else -> State.Idle
        }

    /** Starts a scan for [options]; a scan already running is replaced. */
    @Synchronized
    fun scanForDevices(options: ScanOptions) {
        cancelScan()
        val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            log.warn("Cannot scan: Bluetooth is off")
            options.callback.onScanResults(TreeSet())
            return
        }
        val service = when (options) {
            is ScanOptions.AllLocks -> AugustLockCommConstants.ServiceUuids.V1.service
            is ScanOptions.AllKeypads, is ScanOptions.AllDoorPositionSensors, is ScanOptions.AllAlarmHubs ->
                BluetoothUUIDs.DEVICE_INFORMATION_SERVICE
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = onFound(options, result)

            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onFound(options, it) }

            override fun onScanFailed(errorCode: Int) {
                log.error("Scan failed: {}", errorCode)
            }
        }
        found.clear()
        scanOptions = options
        scanCallback = callback
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
    }

    @Synchronized
    fun cancelScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        scanOptions = null
        if (bluetoothAdapter?.isEnabled == true) bluetoothAdapter.bluetoothLeScanner?.stopScan(callback)
    }

    private fun onFound(options: ScanOptions, result: ScanResult) {
        val name = result.scanRecord?.deviceName ?: result.device.name
        val scanResult = when (options) {
            is ScanOptions.AllLocks -> BrabeFenScanResult(result.device, result.rssi, name, null)
            is ScanOptions.AllKeypads -> BrabeFenScanResult(result.device, result.rssi, null, name)
            // A door position sensor advertises its serial number, which starts with the sensor's device code.
            is ScanOptions.AllDoorPositionSensors -> {
                if (name?.startsWith(DeviceCode.DOOR_POSITION_SENSOR.value) != true) return
                BrabeFenScanResult(result.device, result.rssi, null, null, name)
            }
            // A hub's serial number is read over its link once it is found.
            is ScanOptions.AllAlarmHubs -> BrabeFenScanResult(result.device, result.rssi, null, null)
        }
        val snapshot = synchronized(this) {
            if (scanOptions !== options) return
            found.remove(scanResult)
            found.add(scanResult)
            TreeSet(found)
        }
        handler.post { options.callback.onScanResults(snapshot) }
    }

    /**
     * Hands [callback] the connection to [peripheralId], making it when nobody holds one yet: the
     * device is looked for by a scan of the kind [options] names.
     */
    fun getConnection(peripheralId: String, options: ConnectionOptions, callback: GetConnectionCallback) {
        if (isBleDisabled()) {
            callback.onGetConnectionFinished(null, GetConnectionError.BluetoothDisabled)
            return
        }
        connections[peripheralId]?.let { connection ->
            holders.getOrPut(peripheralId) { ConcurrentHashMap.newKeySet() }.add(callback)
            lastConnection = WeakReference(connection)
            callback.onGetConnectionFinished(connection, null)
            return
        }
        // Results posted before the scan was cancelled still arrive: only the first match connects.
        val matched = AtomicBoolean(false)
        val onResults = ScanResultsCallback { results ->
            val match = results.firstOrNull { it.lockId == peripheralId || it.keypadSerialNumber == peripheralId }
                ?: return@ScanResultsCallback
            if (!matched.compareAndSet(false, true)) return@ScanResultsCallback
            cancelScan()
            val connection = connectionFactory?.connect(peripheralId, match, options)
            if (connection == null) {
                callback.onGetConnectionFinished(null, GetConnectionError.ConnectionFailed)
                return@ScanResultsCallback
            }
            // Handed out only once it is open (for a lock: connected and past the handshake).
            connection.open { error ->
                handler.post {
                    if (error != null) {
                        callback.onGetConnectionFinished(null, error)
                        return@post
                    }
                    connections[peripheralId] = connection
                    holders.getOrPut(peripheralId) { ConcurrentHashMap.newKeySet() }.add(callback)
                    lastConnection = WeakReference(connection)
                    callback.onGetConnectionFinished(connection, null)
                }
            }
        }
        scanForDevices(
            if (options.getConnectionOptions == GetConnectionOptions.KEYPAD) {
                ScanOptions.AllKeypads(onResults)
            } else {
                ScanOptions.AllLocks(onResults)
            }
        )
        handler.postDelayed({
            if (matched.compareAndSet(false, true)) {
                if (scanOptions?.callback === onResults) cancelScan()
                callback.onGetConnectionFinished(null, GetConnectionError.PeripheralNotFound)
            }
        }, CONNECT_TIMEOUT_MILLIS)
    }

    /**
     * [callback] no longer needs the connection to [peripheralId]; once nobody does, it is closed
     * after [delayMillis].
     */
    @JvmOverloads
    fun releaseConnection(peripheralId: String, callback: GetConnectionCallback?, delayMillis: Long = 0) {
        if (callback != null) holders[peripheralId]?.remove(callback)
        handler.postDelayed({
            if (holders[peripheralId].isNullOrEmpty()) {
                holders.remove(peripheralId)
                connections.remove(peripheralId)?.disconnect()
            }
        }, delayMillis)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(BrabeFenBluetoothManager::class.java.simpleName)
        private const val CONNECT_TIMEOUT_MILLIS = 30_000L
        private val sharedInstance by lazy { BrabeFenBluetoothManager() }

        @JvmStatic
        fun getInstance(): BrabeFenBluetoothManager = sharedInstance

        /** True when the phone has no Bluetooth or it is switched off. */
        @JvmStatic
        fun isBleDisabled(): Boolean = getInstance().bluetoothAdapter?.isEnabled != true
    }
}

/** A lock's answer on its add-on module: the module's kind, a MODULE_TYPE_… name (MODULE_TYPE_NONE: no module). */
data class ModuleAndModuleState(val moduleType: String)
