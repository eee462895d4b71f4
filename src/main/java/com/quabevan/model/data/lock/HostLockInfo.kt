/*
 * Holds required product and type ids plus nullable manufacturer and serial.
 */
package com.quabevan.model.data.lock

data class HostLockInfo(
    val productId: Int,
    val productTypeId: Int,
    val manufacturer: String?,
    val serialNumber: String?
)
