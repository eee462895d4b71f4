/*
 * Raises the banner flag on each true value. False values are ignored, so this collector never
 * lowers the flag.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class BannerStateCollector(
    private val state: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            setFlagAlt(flagState = state, value = true)
        }
    }
}
