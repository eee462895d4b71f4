@file:JvmName("ShabbatModeEnableStateExtensionsKt")

package com.brabefen.luna.ui.settings.shabbatMode.extension

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeEnableState

/**
 * The lock's Shabbat mode: not supported when its capabilities lack it, else as last read from the
 * lock over Bluetooth, and unknown before that. A remote [lockState] is a bolt state, which holds no
 * Shabbat flag; a lock whose bridge knows no state at all reads as unknown.
 */
@JvmOverloads
fun Lock.getShabbatModeEnableState(lockState: LockStatus? = null): ShabbatModeEnableState {
    if (capabilities?.supportsShabbatMode != true) return ShabbatModeEnableState.SHABBAT_MODE_NOT_SUPPORTED
    if (lockState == LockStatus.UNKNOWN) return ShabbatModeEnableState.SHABBAT_MODE_UNKNOWN
    return when (lastShabbatModeEnabled) {
        true -> ShabbatModeEnableState.SHABBAT_MODE_ACTIVE
        false -> ShabbatModeEnableState.SHABBAT_MODE_INACTIVE
        null -> ShabbatModeEnableState.SHABBAT_MODE_UNKNOWN
    }
}
