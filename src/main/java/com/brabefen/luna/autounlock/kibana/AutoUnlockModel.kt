package com.brabefen.luna.autounlock.kibana

/** The lock an Auto-Unlock metric is about. */
data class AutoUnlockModel(
    val lockId: String?,
    val moduleSerialNumber: String?,
    val sku: String?,
    val battery: Float,
)
