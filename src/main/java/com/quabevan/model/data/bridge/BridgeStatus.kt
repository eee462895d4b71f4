/*
 * Holds a bridge's state string and three Joda DateTime timestamps, each nullable.
 */
package com.quabevan.model.data.bridge

import org.joda.time.DateTime

data class BridgeStatus(
    val currentState: String?,
    val updatedAt: DateTime?,
    val lastOnlineAt: DateTime?,
    val lastOfflineAt: DateTime?
)
