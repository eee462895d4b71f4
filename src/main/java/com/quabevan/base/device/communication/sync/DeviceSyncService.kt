/*
 * Keeps one sync daemon per device and starts or stops the daemons as the app state and the device
 * list change. Initialize must be called once: it watches the app state and, while syncing is
 * allowed, maps the stored devices to the ids of supported types. It then diffs each new id set
 * against the previous one to stop and start daemons. Daemons are created lazily and kept in a
 * shared map, and all of them publish events into one shared flow. Callers look up a device's
 * daemon to request, suppress or observe its sync.
 */
package com.quabevan.base.device.communication.sync

import androidx.annotation.GuardedBy
import androidx.collection.ArraySet
import com.quabevan.base.device.communication.DeviceConnectionService
import com.quabevan.base.device.communication.sync.model.DeviceSyncEvent
import com.quabevan.base.device.communication.sync.model.SyncState
import com.quabevan.base.device.communication.sync.model.SyncSubject
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.DeviceSyncException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.provider.IAppStateProvider
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.provider.NetworkStateProvider
import com.quabevan.base.util.AsyncResult
import com.github.michaelbull.result.Result
import java.util.EnumSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*

/**
 *  Manages [SyncDaemon] instances for all given [DeviceId]s.
 */
internal class DeviceSyncService(
    private val deviceDataProvider: IDeviceDataProvider,
    private val deviceConnectionService: DeviceConnectionService,
    private val appStateProvider: IAppStateProvider,
    private val networkStateProvider: NetworkStateProvider
) {

    // Initialize launches its collection in this scope, on the default dispatcher.
    private val scope = CoroutineScope(Dispatchers.Default)

    // Every read and write of this map happens while holding a lock on the map itself.
    @GuardedBy("itself")
    private val daemons = HashMap<DeviceId, SyncDaemon>()

    // Has no replay, so an observer only receives events emitted after it subscribes.
    private val syncEvents = MutableSharedFlow<DeviceSyncEvent>()

    // Only locks get a daemon, and any other type throws, so getDaemon throws too. Initialize
    // filters ids with supportsDeviceType before they reach this.
    private fun createDaemon(deviceId: DeviceId): SyncDaemon = when (deviceId.type) {
        PeripheralType.Lock -> LockSyncDaemon(
            deviceId,
            deviceConnectionService,
            deviceDataProvider,
            networkStateProvider,
            syncEvents
        )

        else -> throw IllegalArgumentException("Unsupported device type: $deviceId")
    }

    private fun getDaemon(deviceId: DeviceId): SyncDaemon = synchronized(daemons) {
        // Creating the daemon inside the lock means concurrent callers for one id share a single
        // daemon. Entries are never removed here, so a stopped daemon is reused when its device
        // returns.
        daemons.getOrPut(deviceId, defaultValue = { createDaemon(deviceId) })
    }

    fun supportsDeviceType(deviceType: PeripheralType): Boolean = when (deviceType) {
        PeripheralType.Lock -> true
        else -> false
    }

    // The 1500 ms delay holds back the first app state. TransformLatest drops the previous
    // device-list flow whenever the app state changes, and an empty set stops every running
    // daemon.
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun initialize() {
        // delay the first app state before syncing starts
        appStateProvider.observeAppState().onStart { delay(1500) }.transformLatest { appState ->
            // only the devices of the logged-in user are synced;
            // sync should be avoided if Bluetooth permissions or device data is missing or outdated
            emitAll(
                if (appState.isLoggedIn && appState.isBluetoothPermissionGranted && appState.canSync) {
                    deviceDataProvider.observeAllDevices().map { devices ->
                        devices.filter { supportsDeviceType(it.type) }.mapTo(ArraySet()) { it.id }
                    }
                } else {
                    flowOf(emptySet())
                }
            )
        }.distinctUntilChanged().scan(emptySet<DeviceId>()) { old, new ->
            val stopList = old - new
            // suspending scan: stop daemons of removed devices, then start those of the current devices
            val startList: List<SyncDaemon>
            val stopDaemons: List<SyncDaemon>
            // The lock only covers the lookups, because start and stop suspend and are called
            // outside it. Example: old {A,B} and new {B,C} stops A, then starts B and C. B is
            // started again although it was already running.
            synchronized(daemons) {
                startList = new.map(::getDaemon)
                stopDaemons = stopList.mapNotNull { daemons[it] }
            }
            stopDaemons.forEach {
                it.stop()
            }
            startList.forEach {
                it.start()
            }
            new
        }.launchIn(scope)
    }

    // A null id returns the events of every device.
    fun observeSyncEvents(deviceId: DeviceId?): Flow<DeviceSyncEvent> =
        if (deviceId != null) syncEvents.filter { it.deviceId == deviceId } else syncEvents

    // Creates the daemon if it is missing, so an unsupported type throws here.
    fun observeSyncState(deviceId: DeviceId): StateFlow<SyncState> =
        getDaemon(deviceId).observeSyncState()

    fun requestSync(
        deviceId: DeviceId,
        subjects: Set<SyncSubject>
    ): AsyncResult<Result<Unit, DeviceSyncException>> {
        logger.i("Requesting device sync: $subjects @ $deviceId...")
        return getDaemon(deviceId).requestSync(subjects)
    }

    // Copies the subjects into an EnumSet; passing no subjects gives an empty set.
    fun requestSync(
        deviceId: DeviceId,
        vararg subjects: SyncSubject
    ) = requestSync(deviceId, subjects.toCollection(EnumSet.noneOf(SyncSubject::class.java)))

    // The tag is ignored.
    @Suppress("UNUSED_PARAMETER", "UNUSED")
    fun suppressSync(
        deviceId: DeviceId,
        subjects: Set<SyncSubject>,
        tag: String
    ): Boolean = getDaemon(deviceId).suppressSync(subjects)

    interface SyncDaemon {

        suspend fun start(): Boolean

        suspend fun stop(): Boolean

        fun requestSync(subjects: Set<SyncSubject>): AsyncResult<Result<Unit, DeviceSyncException>>

        fun observeSyncState(): StateFlow<SyncState>

        fun suppressSync(subjects: Set<SyncSubject>): Boolean

    }

    companion object {
        private val logger: Logger = BrabeFenLogging.getLogger("DeviceSyncService")
    }

}
