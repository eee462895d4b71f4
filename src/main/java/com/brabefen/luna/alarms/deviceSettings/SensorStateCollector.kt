/*
 * Opens the sheet when given true; false leaves the state as it is, so this never closes it.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState

class SensorStateCollector(
    private val sheetOpen: MutableState<Boolean>,
) {
    suspend fun emitValue(value: Boolean) {
        if (value) {
            sheetOpen.value = true
        }
    }
}
