/*
 * Collects a boolean flow and passes each value to SensorStateCollector, so every true opens the
 * sheet; collect suspends until the flow completes.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

class SensorStateFlowCollector(
    private val flow: Flow<Boolean>,
    private val sheetOpen: MutableState<Boolean>,
) {
    suspend fun collect() {
        flow.collectLatest(SensorStateCollector(sheetOpen)::emitValue)
    }
}
