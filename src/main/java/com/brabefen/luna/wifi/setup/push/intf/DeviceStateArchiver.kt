package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.push.error.DeviceStateArchiverErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateUnarchiverErrorCode

/** Saves the phone's state that provisioning changes (its network) and puts it back afterwards. */
interface DeviceStateArchiver {

    /** Writes what is to be restored later into [outState]. */
    fun saveState(outState: MutableMap<String, Any?>): BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable>

    /** Restores the state [saveState] wrote into [inState]. */
    fun restoreState(inState: Map<String, Any?>): BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable>
}
