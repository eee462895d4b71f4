/*
 * Collects device events from any caller and rebroadcasts them to observers, either all events or
 * only one device's. Each emit logs the event at its own level and then pushes it into a shared
 * flow, inside a coroutine on a scope that runs one task at a time. The flow keeps no replay, so
 * observers only see events emitted after they start collecting.
 */
package com.quabevan.base.device

import com.quabevan.base.device.model.DeviceEvent
import com.quabevan.base.device.model.DeviceEventSink
import com.quabevan.base.device.model.DeviceEventSource
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.logLevel
import com.quabevan.base.logging.BrabeFenLogging
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class DeviceEventManager(
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : DeviceEventSource, DeviceEventSink {

    /**
     * No replay and 32 extra buffer slots: with no collectors an emitted event is simply lost, and
     * when a slow collector fills the buffer, emit suspends the single worker, delaying every
     * later event.
     */
    private val events = MutableSharedFlow<DeviceEvent>(0, 32)

    // Single-threaded scope so events are emitted in the order they arrive
    private val scope = CoroutineScope(dispatcher.limitedParallelism(1))

    override fun observeDeviceEvents(deviceId: DeviceId?): Flow<DeviceEvent> =
        if (deviceId != null)
            /**
             * Matching relies on DeviceId equality; a null id means no filtering at all.
             */
            events.filter { it.deviceId == deviceId }
        else
            events

    override fun emitDeviceEvent(event: DeviceEvent) {
        // Returns at once without waiting, so the event may reach observers after this call has
        // returned.
        scope.launch {
            val logLevel = event.logLevel
            // Checking first avoids building the message string when the level is off.
            if (logger.isLoggable(logLevel))
                logger.log(logLevel, "Device event: $event")
            events.emit(event)
        }
    }

    private companion object {
        val logger = BrabeFenLogging.getLogger("DeviceEventManager")
    }
}
