/*
 * Holds a connection ID with its lock's ID and MAC address, all nullable.
 */
package com.quabevan.model.data.bridge

data class BridgeLockConnection(
    val connectionId: String?,
    val lockId: String?,
    val lockMacAddress: String?
)
