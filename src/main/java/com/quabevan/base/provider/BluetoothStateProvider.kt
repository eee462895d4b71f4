/*
 * Turns Android Bluetooth adapter broadcasts into a shared flow of BluetoothAdapterState values.
 * getInstance keeps one process-wide instance, which holds the application context and a coroutine
 * scope. The first call to observeBluetoothAdapterState builds the flow lazily, and later calls
 * return that same flow. While any collector is active, one broadcast receiver stays registered,
 * and its states are deduplicated, logged and cached for subscribers.
 */
package com.quabevan.base.provider

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class BluetoothStateProvider(
    private val appContext: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    private val scope = CoroutineScope(dispatcher)

    init {
        // Runs after scope is created. getInstance passes context.applicationContext, so this
        // check matters for direct constructor calls.
        require(appContext is Application) { "Application context is required" }
    }

    // Adapter state from ACTION_STATE_CHANGED broadcasts, shared while collected
    private val bluetoothAdapterStateFlow: Flow<BluetoothAdapterState> by lazy {
        // With no BluetoothManager or no adapter, the fallback below emits UNKNOWN once and
        // completes.
        appContext.getSystemService(BluetoothManager::class.java)?.adapter?.let { adapter ->
            callbackFlow<BluetoothAdapterState> {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val state = BluetoothAdapterState.byCode(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0))
                        trySendBlocking(state)
                    }
                }

                appContext.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                // Reads the current state after registering, so collectors get a value before any
                // broadcast arrives.
                trySendBlocking(BluetoothAdapterState.byCode(adapter.state))

                awaitClose { appContext.unregisterReceiver(receiver) }
            }
                .distinctUntilChanged()
                .onEach { logger.i("Bluetooth adapter state: $it") }
                .stateIn(scope, SharingStarted.WhileSubscribed(30000, 0), null)
                .filterNotNull()
        } ?: let {
            logger.e("Bluetooth is not supported on this hardware")
            flowOf(BluetoothAdapterState.UNKNOWN)
        }
    }

    companion object {
        private val logger: Logger = BrabeFenLogging.getLogger("BluetoothStateProvider")

        @SuppressLint("StaticFieldLeak")
        private var instance: BluetoothStateProvider? = null

        /**
         * Synchronized, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(context: Context) = instance ?: BluetoothStateProvider(context.applicationContext).also {
            instance = it
        }
    }

    fun observeBluetoothAdapterState(): Flow<BluetoothAdapterState> {
        return bluetoothAdapterStateFlow
    }
}
