/*
 * Base for on/off lock parameters whose integer value is derived from enabled.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.util.intValue

abstract class LockParameterWithEnabledValue : LockParameter() {

    abstract val enabled: Boolean

    final override val value: Int
        get() = enabled.intValue
}
