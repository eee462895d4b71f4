/*
 * Tracks which BLE devices are in range, scanning only while the app is active and logged in, the
 * Bluetooth adapter is on and permission is granted. initialize combines app and adapter state
 * into a gate, starts or cancels a BleDeviceScanner run through transformLatest, and exposes the
 * results as a hot StateFlow of ScannedDevice sets plus a derived flow of their ids. Reachable
 * sets from the id flow are merged into a cache keyed by DeviceId, which keeps devices after they
 * leave range. initialize must run before the observe methods, which read lateinit flows.
 */
package com.quabevan.base.device.communication

import android.content.Context
import android.util.Log
import androidx.collection.ArraySet
import com.quabevan.base.device.communication.connection.ble.BleDeviceScanner
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.ScannedDevice
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.provider.BluetoothAdapterState
import com.quabevan.base.provider.BluetoothStateProvider
import com.quabevan.base.provider.IAppStateProvider
import com.quabevan.sdkConfig
import com.quabevan.util.javaTrim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*

internal class DeviceTracker(
    context: Context,
    private val appStateProvider: IAppStateProvider,
    private val bluetoothStateProvider: BluetoothStateProvider,
) {

    companion object {
        private val logger = BrabeFenLogging.getLogger("DeviceTracker")

        /**
         * Used both as the debounce hold for an inactive app and as the wait before resubscribing
         * after a scan error.
         */
        internal const val RETRY_SCANNING_DELAY_MILLIS = 10_000L
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    private val bleScanner = BleDeviceScanner(context)

    private lateinit var reachableBleDevicesFlow: StateFlow<Set<ScannedDevice>>

    private lateinit var reachableBleDeviceIdsFlow: StateFlow<Set<DeviceId>>

    private val cachedDevices = MutableStateFlow<Map<DeviceId, ScannedDevice>>(emptyMap())

    // Builds a new map rather than mutating, so cachedDevices emits; a later device with the same
    // id replaces the earlier one, and entries are never removed.
    private fun mergeDevices(devices: Collection<ScannedDevice>) {
        val merged = HashMap(cachedDevices.value)
        for (device in devices) {
            merged[device.id] = device
        }
        cachedDevices.value = merged
    }

    // Returns the last seen info even if the device is no longer reachable.
    fun getCachedDeviceInfo(deviceId: DeviceId): ScannedDevice? {
        return cachedDevices.value[deviceId]
    }

    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    internal fun initialize() {
        // Counts every upstream pair, so the very first one is never delayed; it is not reset when
        // retryWhen resubscribes.
        var emissionCount = 0

        reachableBleDevicesFlow = combine(
            appStateProvider.observeAppState(),
            bluetoothStateProvider.observeBluetoothAdapterState(),
        ) { appState, bluetoothAdapterState ->
            val startMonitoring = appState.isActive && appState.isLoggedIn
            val startBluetooth = bluetoothAdapterState == BluetoothAdapterState.ON
                    && appState.isBluetoothPermissionGranted
            startMonitoring to startBluetooth
        }
            // After the first value, an inactive app with Bluetooth ready is held back for a while
            .debounce { (active, bluetoothReady) ->
                if (++emissionCount != 1 && !active && bluetoothReady) RETRY_SCANNING_DELAY_MILLIS else 0L
            }
            .distinctUntilChangedBy { (active, bluetoothReady) -> active && bluetoothReady }
            .transformLatest {
                // distinctUntilChangedBy lets through only gate changes, e.g. (false, true)
                // followed by (false, false) both mean off, so the second is dropped;
                // transformLatest cancels a running scan when a new gate value arrives.
                val startScanning = it.first && it.second
                if (startScanning) {
                    logger.d("Device tracking: active")
                    emitAll(bleScanner.scanDevices(DeviceScanner.Filter.All, 10_000L, 2))
                } else {
                    logger.d("Device tracking: inactive")
                    emit(emptyList())
                }
            }
            .retryWhen { error, _ ->
                logger.e(error, "Error scanning devices")
                // Any error waits ten seconds, then resubscribes to the whole chain, re-reading
                // app and adapter state; returning true retries without limit.
                delay(RETRY_SCANNING_DELAY_MILLIS)
                true
            }
            .map { records ->
                if (sdkConfig.traceDeviceScanRecords) {
                    logger.v("BLE scan records: $records")
                }
                // Converting into an ArraySet collapses equal ScannedDevice values into one entry.
                records.mapTo(ArraySet(records.size)) { record ->
                    ScannedDevice(record.mac, record.id, record.name.javaTrim())
                }
            }
            .stateIn(scope, SharingStarted.Eagerly, emptySet())

        // dropWhile skips only the leading empty sets; once a non-empty set has passed, later
        // empty sets also reach the map step and publish an empty id set.
        reachableBleDeviceIdsFlow = reachableBleDevicesFlow
            .dropWhile { it.isEmpty() }
            .onEach { scanResults ->
                if (sdkConfig.verboseLoggingEnabled && logger.isLoggable(Log.VERBOSE)) {
                    logger.v("Reachable BLE devices: $scanResults")
                }
                mergeDevices(scanResults)
            }
            .map { scannedDevices -> scannedDevices.mapTo(ArraySet(scannedDevices.size)) { it.id } }
            .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = emptySet())
    }

    // Only BLE is supported; calling this before initialize fails because the lateinit flow is
    // unset.
    fun observeReachableDevices(connectionType: ConnectionType): Flow<Set<ScannedDevice>> {
        return when (connectionType) {
            ConnectionType.BLE -> reachableBleDevicesFlow
            else -> throw IllegalArgumentException("Unsupported connection type: $connectionType")
        }
    }

    fun observeCachedDeviceInfo(deviceId: DeviceId): Flow<ScannedDevice?> {
        // Emits only when this id's entry changes, so merges touching other devices stay silent.
        return cachedDevices.map { it[deviceId] }.distinctUntilChanged()
    }

    fun observeReachableDeviceIds(connectionType: ConnectionType): Flow<Set<DeviceId>> {
        return when (connectionType) {
            ConnectionType.BLE -> reachableBleDeviceIdsFlow
            else -> throw IllegalArgumentException("Unsupported connection type: $connectionType")
        }
    }
}
