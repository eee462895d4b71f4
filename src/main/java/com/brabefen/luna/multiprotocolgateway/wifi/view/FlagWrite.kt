package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState

/** Sets a screen's show flag. */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
