/*
 * Manages the connections to one device, and here that means BLE only. A coroutine started in init
 * finds the device's MAC address and publishes it to a state flow. The BLE manager receives that
 * flow rather than a fixed value. Two eagerly started state flows derive the connection types.
 * Supported types depend on whether device info exists, and available types on tracker
 * reachability or a live BLE connection. Properties initialize in declaration order, so the scope
 * and factory must come before the flows that use them.
 */
package com.quabevan.base.device.communication

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.quabevan.base.device.communication.connection.BleConnectionImpl
import com.quabevan.base.device.communication.connection.DeviceConnection
import com.quabevan.base.device.communication.connection.ble.BleManagerFactory
import com.quabevan.base.device.communication.connection.ble.IHandshakeAdapter
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.isConnected
import com.quabevan.base.device.model.DeviceEventSink
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.MacAddress
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.provider.BluetoothStateProvider
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.util.formatDescription
import com.quabevan.sdkConfig
import com.quabevan.util.firstNotNull
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class DeviceConnectionManagerImpl(
    override val deviceId: DeviceId,
    private val deviceTracker: DeviceTracker,
    private val deviceDataProvider: IDeviceDataProvider,
    bluetoothStateProvider: BluetoothStateProvider,
    handshakeAdapter: IHandshakeAdapter,
    commandHook: DeviceCommandHook,
    deviceEventSink: DeviceEventSink,
    context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : DeviceConnectionManager {

    /**
     * The init coroutines and both stateIn flows all run in this scope, on the given dispatcher.
     */
    private val scope = CoroutineScope(dispatcher)
    /**
     * Null until the init coroutine finds an address. The BLE manager gets the flow itself, so it
     * sees the address once it arrives.
     */
    private val macAddressFlow = MutableStateFlow<MacAddress?>(null)

    private val bleManagerFactory = BleManagerFactory(
        context,
        deviceDataProvider,
        bluetoothStateProvider,
        handshakeAdapter,
        commandHook,
        deviceEventSink
    )

    /**
     * Built on first access, which in practice happens during construction, because
     * createAvailableConnectionTypesFlow calls getBleConnection.
     */
    private val bleConnectionLazy = lazy {
        createBleConnection(commandHook)
    }


    /**
     * Computed with uncommissioned left null, so it depends only on the device type. An unhandled
     * type throws here and construction fails.
     */
    override val defaultSupportedConnectionTypes = defaultSupportedConnectionTypes()

    private val supportedConnectionTypesFlow: StateFlow<Set<ConnectionType>> = createSupportedConnectionTypesFlow()

    private val availableConnectionTypesFlow: StateFlow<Set<ConnectionType>> = createAvailableConnectionTypesFlow()

    override val instanceId: Int = instanceCounter.incrementAndGet()

    init {
        // The cached lookup takes only the first emission. A null info or a null mac there yields
        // null, and the code then waits on the device data provider for the first non-null mac.
        scope.launch {
            // Prefer the MAC of a cached scan result, else wait for the device info to provide one
            val address = deviceTracker
                .observeCachedDeviceInfo(deviceId)
                .map { it?.mac }
                .firstOrNull() ?: deviceDataProvider
                .observeDeviceInfo(deviceId)
                .map { it?.mac }
                .firstNotNull()
            macAddressFlow.value = address
            logger.i("Device MAC address: $address @ $deviceId")
        }

        // dropWhile skips only the leading empty sets, such as the stateIn initial value. Empty
        // sets that come after the first non-empty one are still logged.
        availableConnectionTypesFlow
            .dropWhile { it.isEmpty() }
            .onEach { if (sdkConfig.verboseLoggingEnabled) logger.v("Available connection types: $it @ ${describeDevice()}") }
            .launchIn(scope)
    }

    private fun createBleConnection(
        commandHook: DeviceCommandHook
    ): BleConnectionImpl {
        val bleManager = bleManagerFactory.createBleManager(deviceId, macAddressFlow)
        return BleConnectionImpl(deviceId, bleManager, this, commandHook)
    }

    private fun createAvailableConnectionTypesFlow(): StateFlow<Set<ConnectionType>> {
        val bleTrackedFlow = deviceTracker
            .observeReachableDeviceIds(ConnectionType.BLE)
            .map { it.contains(deviceId) }
            .distinctUntilChanged()

        val connectedBleFlow = getBleConnection().observeConnectionState()
            .map { it.isConnected(false) }
            .distinctUntilChanged()

        // BLE counts as available if the tracker can reach it or a connection is already up. For
        // example, tracked false and connected true gives {BLE}, while both false gives an empty
        // set.
        return combine(bleTrackedFlow, connectedBleFlow) { isBleTracked, isBleConnected ->
            EnumSet.noneOf(ConnectionType::class.java)
                .apply {
                    if (isBleConnected || isBleTracked) {
                        add(ConnectionType.BLE)
                    }
                }
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptySet(),
        )
    }

    private fun createSupportedConnectionTypesFlow(): StateFlow<Set<ConnectionType>> {
        // Missing device info (null) counts as uncommissioned and yields {BLE}. Present info falls
        // through to the type-based choice.
        return deviceDataProvider
            .observeDeviceInfo(deviceId)
            .map { it == null }
            .map { uncommissioned ->
                defaultSupportedConnectionTypes(uncommissioned)
            }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = emptySet(),
            )
    }

    @VisibleForTesting
    internal fun defaultSupportedConnectionTypes(uncommissioned: Boolean? = null): Set<ConnectionType> {
        // This check comes before the type switch, so an uncommissioned device of any type gets
        // BLE instead of throwing.
        if (uncommissioned == true)
            return setOf(ConnectionType.BLE)

        return when (deviceId.type) {
            PeripheralType.Lock -> setOf(ConnectionType.BLE)
            PeripheralType.Keypad -> setOf(ConnectionType.BLE)
            PeripheralType.AlarmHub -> setOf(ConnectionType.BLE)
            PeripheralType.DoorPositionSensor -> setOf(ConnectionType.BLE)
            else -> error("Unexpected device type: ${deviceId.type}")
        }
    }

    private fun describeDevice(full: Boolean = false): String {
        // Passes the current MAC snapshot, which is null before the init coroutine has resolved
        // it.
        return formatDescription(deviceId, getMacAddress(), null, full)
    }

    private fun getBleConnection(): BleConnectionImpl =
        bleConnectionLazy.value

    override fun <T : DeviceConnection> getConnectionOrNull(connectionType: ConnectionType): T? {
        // Checks against the fixed default set, not the supported-types flow, and returns null for
        // any type outside it. The result is cast unchecked to T, so callers must ask for a type
        // that BleConnectionImpl satisfies.
        if (!defaultSupportedConnectionTypes.contains(connectionType)) return null
        return when (connectionType) {
            ConnectionType.BLE -> getBleConnection()
        } as T
    }

    private fun getMacAddress(): MacAddress? = macAddressFlow.value

    override fun observeAvailableConnectionTypes(): StateFlow<Set<ConnectionType>> =
        availableConnectionTypesFlow

    override fun observeSupportedConnectionTypes(): StateFlow<Set<ConnectionType>> =
        supportedConnectionTypesFlow

    companion object {
        val logger: Logger = BrabeFenLogging.getLogger("DeviceConnectionManager")
        /**
         * Shared by all instances, so instanceId values are unique per process and start at 1.
         */
        val instanceCounter = AtomicInteger()
    }

}
