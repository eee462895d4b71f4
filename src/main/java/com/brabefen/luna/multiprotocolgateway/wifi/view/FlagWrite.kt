package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.multiprotocolgateway.wifi.model.FailedType

/** Sets a screen's show flag. */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Sets the failure the new device list shows. */
internal fun writeFailedType(state: MutableState<FailedType?>, value: FailedType?) {
    state.value = value
}
