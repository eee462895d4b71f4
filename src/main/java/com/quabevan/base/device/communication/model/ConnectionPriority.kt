/*
 * The priority levels a ConnectionLock can request; BALANCED is the default.
 */
package com.quabevan.base.device.communication.model

enum class ConnectionPriority {
    LOW_POWER,
    BALANCED,
    HIGH
}
