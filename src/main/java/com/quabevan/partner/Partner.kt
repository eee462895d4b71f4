/*
 * Suspending unlock by serial number and auth key, with an optional cancellation listener.
 */
package com.quabevan.partner

public interface Partner {

    public suspend fun unlock(
        serialNumber: String,
        authKey: String,
        canceledOperationStatusListener: CanceledOperationStatusListener? = null
    ): PartnerUnlockResult?
}
