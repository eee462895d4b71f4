/*
 * Feeds every value of a Boolean flow into a BannerStateCollector through collectLatest. True
 * values raise the shared banner flag, and false values change nothing.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

class BannerStateFlowCollector(
    private val flow: Flow<Boolean>,
    private val state: MutableState<Boolean>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        flow.collectLatest(
            action = BannerStateCollector(state = state)::emit
        )
    }
}
