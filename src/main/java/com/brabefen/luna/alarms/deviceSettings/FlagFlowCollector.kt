/*
 * Collects a boolean flow and calls markFlag(true) on the shared flag for each true emission;
 * false emissions are ignored.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal class FlagFlowCollector(
    private val flow: Flow<Boolean>,
    private val flag: MutableState<Boolean>,
) {
    internal suspend fun run() {
        flow.collectLatest { flagged ->
            if (flagged) flag.markFlag(true)
        }
    }
}
