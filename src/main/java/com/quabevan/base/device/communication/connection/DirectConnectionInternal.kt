/*
 * Extends DirectConnection with a getter listing its ConnectionLock objects, annotated as visible
 * for testing.
 */
package com.quabevan.base.device.communication.connection

import androidx.annotation.VisibleForTesting
import com.quabevan.base.device.communication.model.ConnectionLock

@VisibleForTesting
interface DirectConnectionInternal : DirectConnection {
    fun getConnectionLocks(): List<ConnectionLock>
}
